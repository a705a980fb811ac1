/*
 * Runs a RedisSessionClient against two real redis-servers on free ports. It checks hash and
 * string calls, which server each session lands on and its TTL, changes to the expiry, and
 * recovery after pooled connections are dropped. The client writes through its HJedisPool, while
 * direct Jedis connections to each port read the stored keys.
 */
package com.evrovan.bizsession.client.redis;

import static com.evrovan.bizsession.TestServers.*;
import static org.junit.Assert.*;

import com.evrovan.bizsession.client.SessionClientFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * The fixed-shard Redis client over two redis-servers, one with a password and one without.
 */
public class RedisSessionClientTest {

	@Test(timeout = 60000)
	public void sessionsSpreadOverTheListedShards() throws Exception {
		int portA = freePort(), portB = freePort();
		redis(portA);
		redis(portB, null);
		RedisSessionClient client = new RedisSessionClient();
		// The two shard infos match the servers: A uses PWD, B has a null password, and both have
		// weight 1.
		client.setJedisPool(new HJedisPool(Arrays.asList(new HJedisShardInfo(1, "127.0.0.1", portA, PWD, 0, "fixed-a"),
				new HJedisShardInfo(1, "127.0.0.1", portB, null, 0, "fixed-b"))));
		assertEquals(SessionClientFactory.EXPIRE, client.getExpire());
		int onA = 0;
		try (Jedis a = jedis(portA, SessionClientFactory.DB_INDEX); Jedis b = new Jedis("127.0.0.1", portB)) {
			for (int i = 0; i < 20; i++) {
				String sid = "fixed-" + i;
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("user", "u" + i);
				// Session i holds a list of i copies of i, so session 0 checks that an empty list
				// survives the round trip.
				values.put("list", new ArrayList<Integer>(Collections.nCopies(i, i)));
				client.hmset(sid, values);
				client.hset(sid, "n", (long) i);
				values.put("n", (long) i);
				assertEquals(values, client.hmget(sid));
				assertEquals((long) i, client.hget(sid, "n"));
				client.hdel(sid, "list");
				assertEquals(new HashSet<String>(Arrays.asList("user", "n")), client.hkeys(sid));
				// The owning shard is found by asking server A; any session not there must be on
				// B.
				Jedis owner = a.exists(sid) ? a : b;
				onA += owner == a ? 1 : 0;
				assertTrue(owner.exists(sid));
				// Allows up to ten seconds between the write and this check.
				assertTrue(owner.ttl(sid) > SessionClientFactory.EXPIRE - 10);
				client.set("str-" + sid, values);
				assertEquals(values, client.get("str-" + sid));
				client.del("str-" + sid);
				assertNull(client.get("str-" + sid));
			}
			// Between 1 and 19 of the 20 sessions on A means neither shard was left empty.
			assertTrue("both shards hold sessions: " + onA, onA > 0 && onA < 20);
			client.setExpire(120);
			client.hset("fixed-0", "n", 1L);
			assertTrue((a.exists("fixed-0") ? a : b).ttl("fixed-0") <= 120);

			// connections that the server has closed, as after a quick restart, do not use up the pool
			dropPooledConnections(client.getJedisPool()::getObject, client.getJedisPool()::returnObject, "fixed-0");
			for (int i = 0; i < 10; i++) {
				try {
					client.hset("fixed-0", "n", (long) i);
				} catch (JedisConnectionException dropped) {
				}
			}
			// Reading 9 needs the last write to have succeeded, so failures caused by dropped
			// connections must stop before the loop ends.
			assertEquals(9L, client.hget("fixed-0", "n"));
		}
	}
}
