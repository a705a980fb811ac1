/*
 * Runs MemSessionClient over an HMemPool of two memcached servers and looks at the raw storage
 * through plain clients on each named pool. A session sid is stored as a set of field names under
 * the sid, and each field's value under the sid with the field name appended. The test checks
 * placement on both servers, removal of fields, plain values and deletion, and that a shortened
 * expiry also applies to the field set after an hdel.
 */
package com.evrovan.bizsession.client.mem;

import static com.evrovan.bizsession.TestServers.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import com.whalin.MemCached.MemCachedClient;

/**
 * Memcached sessions over two memcached servers: the sid holds the set of field names, sid + field
 * each value.
 */
public class MemSessionClientTest {

	@Test
	public void sessionsAreKeptAsFieldSetAndValues() throws Exception {
		int portA = freePort(), portB = freePort();
		memcached(portA);
		memcached(portB);
		MemSessionClient client = new MemSessionClient();
		client.setMemPool(new HMemPool(Arrays.asList(new HMemShardInfo(0, "127.0.0.1", portA, null, 1, "mem-a", false, 0),
				new HMemShardInfo(0, "127.0.0.1", portB, null, 1, "mem-b", false, 0))));
		MemCachedClient a = new MemCachedClient("mem-a"), b = new MemCachedClient("mem-b");
		int onA = 0;
		for (int i = 0; i < 20; i++) {
			String sid = "msid-" + i;
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("user", "u" + i);
			values.put("roles", new HashSet<String>(Arrays.asList("r" + i)));
			client.hmset(sid, values);
			client.hset(sid, "n", i);
			values.put("n", i);
			assertEquals(values, client.hmget(sid));
			assertEquals(i, client.hget(sid, "n"));
			// The server that holds the field set under the sid is that session's owner.
			MemCachedClient owner = a.get(sid) != null ? a : b;
			onA += owner == a ? 1 : 0;
			assertEquals(values.keySet(), owner.get(sid));
			// A field's key is the sid with the field name appended, e.g. "msid-3" plus "user"
			// gives "msid-3user".
			assertEquals("u" + i, owner.get(sid + "user"));
			client.hdel(sid, "roles");
			// hdel removes the value's own key as well as the name in the field set.
			assertNull(owner.get(sid + "roles"));
			assertEquals(new HashSet<String>(Arrays.asList("user", "n")), client.hkeys(sid));
			client.set("str-" + sid, "plain" + i);
			assertEquals("plain" + i, client.get("str-" + sid));
			client.del("str-" + sid);
			assertNull(client.get("str-" + sid));
			client.del(sid);
			// After del on the sid, a read of any of its fields gives null.
			assertNull(client.hget(sid, "user"));
		}
		assertTrue("both servers hold sessions: " + onA, onA > 0 && onA < 20);
		// after an hdel the field set still expires with the session
		client.setExpire(1);
		client.hset("short", "a", 1);
		client.hset("short", "b", 2);
		client.hdel("short", "a");
		Thread.sleep(3000);
		// hkeys is null, so the field set rewritten by hdel still expired with the session.
		assertNull(client.hkeys("short"));
	}
}
