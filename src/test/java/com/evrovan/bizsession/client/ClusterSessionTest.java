/*
 * Drives the factory's cluster client over two password-protected redis-servers registered in an
 * in-process ZooKeeper with a node count of 2. It checks hash and plain values, where they land,
 * and their expiry. It checks switching to modulo placement at run time, recovery from pooled
 * connections the server has closed, HttpSessionProxy keeping attributes in the store, and
 * ZookeeperClient's node filtering. Changes to the shared config made by one test stay visible to
 * the others unless that test puts them back.
 */
package com.evrovan.bizsession.client;

import static com.evrovan.bizsession.TestServers.*;
import static org.junit.Assert.*;

import com.evrovan.bizsession.SessionClient;
import com.evrovan.bizsession.client.redis.HJedisClusterPool;
import com.evrovan.bizsession.client.redis.RedisClusterSessionClient;
import com.evrovan.bizsession.config.NodeConfig;
import com.evrovan.bizsession.enums.HashType;
import com.evrovan.bizsession.enums.NodeStatus;
import com.evrovan.bizsession.filter.HttpSessionProxy;
import com.evrovan.bizsession.zookeeper.ZookeeperClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.I0Itec.zkclient.ZkClient;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The cluster session client as the factory builds it, over two redis-servers registered in an
 * in-process ZooKeeper, and the views on it.
 */
public class ClusterSessionTest {

	private static int portA, portB;
	private static ZkClient zk;

	@BeforeClass
	public static void startServers() throws Exception {
		zookeeper();
		redis(portA = freePort());
		redis(portB = freePort());
		zk = new ZkClient(ZK);
		register(zk, "node-a", portA, NodeStatus.NORMAL);
		register(zk, "node-b", portB, NodeStatus.NORMAL);
		// Read back by ZookeeperClient.getNodeNum; the last test deletes it to check the -1 case.
		write(zk, "/bizsession/cache-node-num", 2);
	}

	@Test
	public void factoryClientKeepsSessionsOnBothNodes() throws Exception {
		SessionClient client = SessionClientFactory.getFactory().getSessionClient();
		// The factory returns one instance, so a second call must return the identical object.
		assertSame(client, SessionClientFactory.getFactory().getSessionClient());
		int[] onA = new int[1];
		for (int i = 0; i < 20; i++) {
			String sid = "sid-" + i;
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("user", "u" + i);
			values.put("cart", new ArrayList<Integer>(Arrays.asList(i, i + 1)));
			client.hmset(sid, values);
			client.hset(sid, "count", i);
			values.put("count", i);
			// hmget returns every field of the hash, so values gets count added first to match.
			assertEquals(values, client.hmget(sid));
			assertEquals(i, client.hget(sid, "count"));
			client.hdel(sid, "cart");
			assertEquals(new HashSet<String>(Arrays.asList("user", "count")), client.hkeys(sid));
			try (Jedis a = jedis(portA, 2); Jedis b = jedis(portB, 2)) {
				// Each sid is on exactly one of the two servers; the one holding it is taken as
				// its owner.
				Jedis owner = a.exists(sid) ? a : b;
				assertTrue(owner.exists(sid));
				onA[0] += owner == a ? 1 : 0;
				// A fresh write leaves the key more than 590 seconds to live.
				assertTrue(owner.ttl(sid) > 590);
				// a hit renews the expiry
				owner.expire(sid, 5);
				client.hget(sid, "user");
				assertTrue(owner.ttl(sid) > 590);
				// Database 0 of the owner stays empty, showing the client writes to its configured
				// database and not the default.
				assertFalse(jedis(owner == a ? portA : portB, 0).exists(sid));
			}
			client.set("str-" + sid, new TreeSet<String>(values.keySet()));
			assertEquals(new TreeSet<String>(values.keySet()), client.get("str-" + sid));
			client.del("str-" + sid);
			assertNull(client.get("str-" + sid));
		}
		// Of the 20 sids at least one went to each node, so consistent hashing really spread them.
		assertTrue("both nodes hold sessions: " + onA[0], onA[0] > 0 && onA[0] < 20);
		// a null sid is refused without a call
		client.hset(null, "k", "v");
		assertNull(client.hget(null, "k"));

		// This changes placement on the live shared config, so from here new keys go by modulo;
		// the change is not put back.
		HJedisClusterPool.getClusterConfig().setHashType(HashType.GENERAL_HASH);
		try (Jedis a = jedis(portA, 2)) {
			int before = a.dbSize().intValue();
			for (int i = 0; i < 20; i++) {
				client.hset("mod-" + i, "n", i);
				assertEquals(i, client.hget("mod-" + i, "n"));
			}
			int added = a.dbSize().intValue() - before;
			// Between 1 and 19 of the 20 new keys on A means modulo also uses both nodes.
			assertTrue("modulo spreads too: " + added, added > 0 && added < 20);
		}
	}

	/** As after a quick restart of a node, the server closes the pooled connections. */
	@Test(timeout = 15000)
	public void droppedConnectionsDoNotUseUpThePool() throws Exception {
		RedisClusterSessionClient client = (RedisClusterSessionClient) SessionClientFactory.getFactory().getSessionClient();
		// on database 0 the pool sends no select of its own, so it lends a closed connection as it is
		HJedisClusterPool.getClusterConfig().setDbIndex(0);
		try {
			// Lends eight connections for the key "dropped", returns them idle, then has the
			// server close them.
			dropPooledConnections(client.getJedisPool()::getObject, client.getJedisPool()::returnObject, "dropped");
			// Each write must get a working connection despite the closed ones; the 15 second
			// timeout catches a pool that blocks once it runs dry.
			for (int i = 0; i < 10; i++) {
				client.hset("dropped", "n", i);
			}
			// The last of the ten writes set n to 9.
			assertEquals(9, client.hget("dropped", "n"));
		} finally {
			HJedisClusterPool.getClusterConfig().setDbIndex(2);
		}
	}

	@Test
	public void proxyKeepsAttributesInTheStoreUnderTheSid() {
		List<String> containerCalls = new ArrayList<String>();
		// A fake container session that records each method called on it and answers 7 for
		// getCreationTime and null for everything else.
		HttpSession container = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
					containerCalls.add(method.getName());
					return method.getName().equals("getCreationTime") ? 7L : null;
				});
		HttpSessionProxy first = new HttpSessionProxy("web-1", container);
		// A second proxy on the same sid sees the first one's writes only through the shared
		// store.
		HttpSessionProxy second = new HttpSessionProxy("web-1", container);
		first.setAttribute("user", "alice");
		first.setAttribute("roles", new ArrayList<String>(Arrays.asList("admin")));
		assertEquals("alice", second.getAttribute("user"));
		assertEquals(Arrays.asList("admin"), second.getAttribute("roles"));
		assertEquals(new HashSet<String>(Arrays.asList("user", "roles")),
				new HashSet<Object>(Collections.list(second.getAttributeNames())));
		second.removeAttribute("user");
		assertNull(first.getAttribute("user"));
		// After invalidate, the other proxy finds no attribute names left for the sid.
		first.invalidate();
		assertFalse(second.getAttributeNames().hasMoreElements());
		assertEquals("web-1", first.getId());
		assertEquals(7L, first.getCreationTime());
		first.setMaxInactiveInterval(60);
		// Only these two calls reached the container; the attribute calls, getId and invalidate
		// were answered without it.
		assertEquals(Arrays.asList("getCreationTime", "setMaxInactiveInterval"), containerCalls);
	}

	@Test
	public void zookeeperClientReturnsOnlyNormalNodes() {
		// The DEAD node reuses portA, and node-back reuses portB.
		register(zk, "node-dead", portA, NodeStatus.DEAD);
		register(zk, "node-back", portB, NodeStatus.NORMAL);
		// node-back is registered NORMAL but is named under cache-back-node, and the assertion
		// below expects it left out along with the DEAD node.
		write(zk, "/bizsession/cache-back-node", "node-back");
		TreeSet<String> names = new TreeSet<String>();
		for (NodeConfig node : ZookeeperClient.getNormalNode(ZK)) {
			names.add(node.getName());
			assertEquals(PWD, node.getPwd());
			assertEquals(node.getName().equals("node-a") ? portA : portB, node.getPort());
		}
		assertEquals(new TreeSet<String>(Arrays.asList("node-a", "node-b")), names);
		assertEquals(2, ZookeeperClient.getNodeNum(ZK));
		zk.delete("/bizsession/cache-node-num");
		// Without the count node, getNodeNum reads -1.
		assertEquals(-1, ZookeeperClient.getNodeNum(ZK));
	}
}
