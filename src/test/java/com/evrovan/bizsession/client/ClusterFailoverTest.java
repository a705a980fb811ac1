/*
 * Runs the shared factory client over real redis-servers whose registrations the test writes to an
 * in-process ZooKeeper. It checks that a stopped node stops getting writes and gets them again
 * once restarted, that a rebuild after every node is lost picks nodes back up, and that an
 * ADD_NODE signal brings in a new node. It also checks RedisAliveUtil directly. The client is the
 * factory's single instance, so its settings and pools carry over between the tests.
 */
package com.evrovan.bizsession.client;

import static com.evrovan.bizsession.TestServers.*;
import static org.junit.Assert.*;

import com.evrovan.bizsession.SessionClient;
import com.evrovan.bizsession.client.redis.HJedisClusterPool;
import com.evrovan.bizsession.config.ClusterConfig;
import com.evrovan.bizsession.enums.NodeChgType;
import com.evrovan.bizsession.enums.NodeStatus;
import com.evrovan.bizsession.util.RedisAliveUtil;

import java.util.HashMap;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The factory's cluster client (pingTimes=1, pingInternal=1) while redis-servers stop, come back and
 * are added through ZooKeeper.
 */
public class ClusterFailoverTest {

	private static int portA, portB;
	/** the running redis-servers by port */
	private static Map<Integer, Process> nodes = new HashMap<Integer, Process>();
	private static ZkClient zk;
	private static SessionClient client;

	@BeforeClass
	public static void startServers() throws Exception {
		// ZooKeeper must be running before the factory client is first built, because that build
		// reads the nodes from it.
		zookeeper();
		nodes.put(portA = freePort(), redis(portA));
		nodes.put(portB = freePort(), redis(portB));
		zk = new ZkClient(ZK);
		register(zk, "node-a", portA, NodeStatus.NORMAL);
		register(zk, "node-b", portB, NodeStatus.NORMAL);
		// If another test in the same JVM already built the factory client, this returns that
		// client with the nodes it read earlier.
		client = SessionClientFactory.getFactory().getSessionClient();
	}

	/** Writes the sid through the client and tells whether it landed on the node at port. */
	private static boolean writtenTo(String sid, int port) {
		// Database 2 is the one the client uses in these tests, as ClusterSessionTest restores
		// dbIndex to 2.
		client.hset(sid, "at", port);
		try (Jedis jedis = jedis(port, 2)) {
			// hget reads the value back through the client, and exists confirms that this
			// particular server holds the sid.
			return port == (Integer) client.hget(sid, "at") && jedis.exists(sid);
		}
	}

	@Test
	public void stoppedNodeDropsOutAndComesBack() throws Exception {
		String sid = "f-0";
		// Each failed try also writes its sid to the other node; the loop stops at the first sid
		// whose owner is node A.
		for (int i = 1; !writtenTo(sid, portA); i++) {
			sid = "f-" + i;
		}
		String sidOnA = sid;
		stop(nodes.get(portA));
		// Passes once a write of the same sid lands on a node other than A, which can only happen
		// after the client stops routing to the stopped node.
		await(() -> nodes.keySet().stream().anyMatch(port -> port != portA && writtenTo(sidOnA, port)), 20);
		nodes.put(portA, redis(portA));
		await(() -> writtenTo(sidOnA, portA), 20);

		// every node down, then one back: the client rebuilds from ZooKeeper
		for (Process node : nodes.values()) {
			stop(node);
		}
		// Waits until the shared config lists no nodes, i.e. every node has been dropped.
		await(() -> HJedisClusterPool.getClusterConfig().getNodes().isEmpty(), 20);
		nodes.put(portB, redis(portB));
		// A longer wait, since the client has to rebuild its node list from ZooKeeper before portB
		// takes writes again.
		await(() -> writtenTo(sidOnA, portB), 30);
		for (Integer port : nodes.keySet()) {
			if (port != portB) {
				// Putting a value under a key that is already present does not change the map's
				// structure, so replacing entries while iterating keySet is allowed.
				nodes.put(port, redis(port));
			}
		}
		await(() -> writtenTo(sidOnA, portA), 20);
	}

	@Test
	public void addNodeEventBringsInTheNewNode() throws Exception {
		int portC = freePort();
		nodes.put(portC, redis(portC));
		register(zk, "node-c", portC, NodeStatus.NORMAL);
		// Writing the change type under /bizsession tells the client to reread the nodes;
		// registering node-c alone is not what this test relies on.
		write(zk, "/bizsession/cache-chg-type", NodeChgType.ADD_NODE.getId());
		await(() -> {
			// Thirty sids give the new node a fair chance to own at least one under the current
			// hashing.
			for (int i = 0; i < 30; i++) {
				if (writtenTo("n-" + i, portC)) {
					return true;
				}
			}
			return false;
		}, 20);
	}

	@Test
	public void isAliveNeedsAnAnsweringNodeAndItsPassword() throws Exception {
		assertTrue(RedisAliveUtil.isAlive("127.0.0.1", portB, PWD));
		assertFalse(RedisAliveUtil.isAlive("127.0.0.1", portB, "wrong"));
		// a node without a password answers with none given
		int open = freePort();
		redis(open, null);
		assertTrue(RedisAliveUtil.isAlive("127.0.0.1", open, null));
		// An empty password is treated like no password against a server that has none.
		assertTrue(RedisAliveUtil.isAlive("127.0.0.1", open, ""));
		ClusterConfig config = new ClusterConfig();
		config.setPingTimes(2);
		config.setPingInternal(1);
		RedisAliveUtil.setProps(config);
		long start = System.currentTimeMillis();
		// The free port has no server listening, so both tries fail; the assertion below expects
		// about 2 to 5 seconds, two tries one second apart.
		assertFalse(RedisAliveUtil.isAlive("127.0.0.1", freePort(), PWD));
		long took = System.currentTimeMillis() - start;
		assertTrue("two tries a second apart: " + took, took >= 2000 && took < 5000);
		// The ping settings are shared, so they are put back to one try for the cluster client's
		// own ping.
		config.setPingTimes(1);
		RedisAliveUtil.setProps(config);
	}
}
