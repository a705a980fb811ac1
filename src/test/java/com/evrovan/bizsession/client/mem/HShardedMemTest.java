/*
 * Exercises HShardedMem over two local memcached servers, each registered as a named pool. For
 * each key it asks which shard owns the key and opens plain MemCachedClients on the owner's pool
 * and the other pool by name. Through those it checks that each write lands only on the owner. It
 * also traces counter arithmetic and shows that a multi-get reads every key from the shard of the
 * first key.
 */
package com.evrovan.bizsession.client.mem;

import static com.evrovan.bizsession.TestServers.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.schooner.MemCached.MemcachedItem;
import com.whalin.MemCached.MemCachedClient;

/**
 * The sharded memcached client over two memcached servers: every call reaches the server that owns
 * its key.
 */
public class HShardedMemTest {

	@Test
	public void everyCallGoesToTheKeysOwner() throws Exception {
		int portA = freePort(), portB = freePort();
		memcached(portA);
		memcached(portB);
		// The names sh-a and sh-b are the pool names; new MemCachedClient(name) below opens the
		// same pool to read a server directly.
		HShardedMem mem = new HShardedMem(Arrays.asList(new HMemShardInfo(0, "127.0.0.1", portA, null, 1, "sh-a", false, 0),
				new HMemShardInfo(0, "127.0.0.1", portB, null, 1, "sh-b", false, 0)));
		Set<String> owners = new HashSet<String>();
		for (int i = 0; i < 10; i++) {
			String key = "k" + i;
			String ownerName = mem.getShardInfo(key).getName();
			owners.add(ownerName);
			MemCachedClient owner = new MemCachedClient(ownerName);
			MemCachedClient other = new MemCachedClient(ownerName.equals("sh-a") ? "sh-b" : "sh-a");

			assertTrue(mem.add(key, "v1"));
			// add stores only when the key is absent, so a second add on the same key fails.
			assertFalse(mem.add(key, "again"));
			assertTrue(mem.replace(key, "v2"));
			assertEquals("v2", owner.get(key));
			assertNull(other.get(key));
			assertTrue(mem.append(key, ">"));
			assertTrue(mem.prepend(key, "<"));
			assertEquals("<v2>", mem.get(key));
			MemcachedItem item = mem.gets(key);
			assertTrue(mem.cas(key, "v3", item.getCasUnique()));
			// The first cas changed the item, so its old unique no longer matches and the second
			// cas fails.
			assertFalse(mem.cas(key, "v4", item.getCasUnique()));
			assertTrue(mem.set(key, "v5"));
			assertEquals("v5", owner.get(key));
			assertTrue(mem.delete(key));
			assertNull(owner.get(key));

			String counter = "c" + i;
			// Traced: addOrIncr on an absent counter stores 5; incr by 2 gives 7; decr gives 6;
			// addOrDecr by 2 gives 4.
			assertEquals(5, mem.addOrIncr(counter, 5));
			assertEquals(7, mem.incr(counter, 2));
			assertEquals(6, mem.decr(counter));
			assertEquals(6, mem.getCounter(counter));
			assertEquals(4, mem.addOrDecr(counter, 2));
			assertEquals(4, mem.getCounter(counter));
			String counterOwner = mem.getShardInfo(counter).getName();
			// Read as a string from the counter's owner, the stored counter is the text "4".
			assertEquals("4", new MemCachedClient(counterOwner).get(counter, null, true));
		}
		// The ten keys spread over both shards.
		assertEquals(2, owners.size());

		// a multi-get reads the keys from the shard that owns the first key
		String[] keys = { "{m}1", "{m}2" };
		mem.set("{m}1", "one");
		MemCachedClient first = new MemCachedClient(mem.getShardInfo("{m}1").getName());
		// {m}2 is written straight to the shard of {m}1, so the multi-get can find it only by
		// asking that shard.
		first.set("{m}2", "two");
		assertEquals(Arrays.asList("one", "two"), Arrays.asList(mem.getMultiArray("{m}1", keys)));
		assertEquals("two", mem.getMulti("{m}1", keys).get("{m}2"));
	}
}
