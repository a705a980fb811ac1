/*
 * Tests the Sharded router over three shard infos with weights 1, 1 and 2. The tests cover the
 * default weighted ring, modulo routing chosen through a static ClusterConfig, key tags, and
 * removing a shard through deleteShardInfo or through the live list. They also cover lookups that
 * race against node swaps. The config is static, so each test starts with it reset to null.
 */
package com.evrovan.bizsession.util;

import static org.junit.Assert.*;

import com.evrovan.bizsession.client.redis.HJedisShardInfo;
import com.evrovan.bizsession.common.Hashing;
import com.evrovan.bizsession.config.ClusterConfig;
import com.evrovan.bizsession.config.NodeConfig;
import com.evrovan.bizsession.enums.HashType;
import com.evrovan.bizsession.exception.ClientException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import redis.clients.util.SafeEncoder;

public class ShardedTest {

	private final List<HJedisShardInfo> list = Arrays.asList(shard("a", 1), shard("b", 1), shard("c", 2));

	private static HJedisShardInfo shard(String name, int weight) {
		return new HJedisShardInfo(weight, "127.0.0.1", 6379, "pwd", 60, name);
	}

	@Before
	public void noClusterConfig() {
		Sharded.setClusterConfig(null);
	}

	@Test
	public void ringKeepsEachKeyOnOneShardAndSpreadsByWeight() {
		Sharded<HJedisShardInfo> sharded = new Sharded<HJedisShardInfo>(list);
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (int i = 0; i < 4000; i++) {
			HJedisShardInfo owner = sharded.getShardInfo("sid" + i);
			assertSame(owner, sharded.getShardInfo("sid" + i));
			assertSame(owner, sharded.getShardInfo(SafeEncoder.encode("sid" + i)));
			counts.merge(owner.getName(), 1, Integer::sum);
		}
		// c weighs as much as a and b together
		assertTrue(counts.toString(), counts.get("c") > 1600 && counts.get("c") < 2400);
		// With weights 1, 1 and 2 over 4000 keys, a and b each expect about 1000, so 600 is a
		// loose floor.
		assertTrue(counts.toString(), counts.get("a") > 600 && counts.get("b") > 600);
	}

	@Test
	public void moduloTakesTheHashRemainderAndIgnoresWeight() {
		ClusterConfig config = new ClusterConfig();
		config.setHashType(HashType.GENERAL_HASH);
		Sharded.setClusterConfig(config);
		Sharded<HJedisShardInfo> sharded = new Sharded<HJedisShardInfo>(list);
		for (int i = 0; i < 300; i++) {
			String key = "sid" + i;
			// The cast binds before the %, so the hash is cut to an int first. Its remainder lies
			// in -2..2, and abs maps it to a list index 0..2, one per shard whatever its weight.
			HJedisShardInfo expected = list.get(Math.abs((int) Hashing.MURMUR_HASH.hash(key) % 3));
			assertSame(expected, sharded.getShardInfo(key));
			assertSame(expected, sharded.getShardInfo(SafeEncoder.encode(key)));
		}
	}

	@Test
	public void keyTagChoosesTheShard() {
		// The lazy group takes the text inside the first braces, so "{user5}.cart" is routed as
		// "user5".
		Sharded<HJedisShardInfo> sharded = new Sharded<HJedisShardInfo>(list, Pattern.compile("\\{(.+?)\\}"));
		for (int i = 0; i < 100; i++) {
			assertSame(sharded.getShardInfo("user" + i), sharded.getShardInfo("{user" + i + "}.cart"));
		}
	}

	@Test
	public void removedShardsKeysMoveWhileTheRestStay() {
		Sharded<HJedisShardInfo> sharded = new Sharded<HJedisShardInfo>(list);
		Map<String, HJedisShardInfo> before = new HashMap<String, HJedisShardInfo>();
		for (int i = 0; i < 1000; i++) {
			before.put("sid" + i, sharded.getShardInfo("sid" + i));
		}
		HJedisShardInfo gone = before.get("sid0");
		// Removes whichever shard owns sid0, found by hashing that key.
		sharded.deleteShardInfo(SafeEncoder.encode("sid0"));
		assertFalse(sharded.getShardsStatus().get(gone));
		assertEquals(2, sharded.getAllShardInfo().size());
		// Keys of the removed shard must move elsewhere, while every other key keeps its shard.
		for (Map.Entry<String, HJedisShardInfo> e : before.entrySet()) {
			HJedisShardInfo now = sharded.getShardInfo(e.getKey());
			assertNotSame(gone, now);
			if (e.getValue() != gone) {
				assertSame(e.getValue(), now);
			}
		}
		// removing from the live list, as HShardedMem does, takes the shard out of routing too
		HJedisShardInfo second = sharded.getAllShardInfo().remove(0);
		for (int i = 0; i < 100; i++) {
			assertNotSame(second, sharded.getShardInfo("sid" + i));
		}
		// With the list emptied, a lookup must fail with ClientException rather than return a
		// shard.
		sharded.getAllShardInfo().clear();
		try {
			sharded.getShardInfo("sid1");
			fail("no shard left");
		} catch (ClientException expected) {
		}
	}

	@Test
	public void lookupsWhileTheNodesAreSwappedGetAShardOrTheNoShardError() throws Exception {
		// Runs the race once per hash type, each with its own config and a single-shard Sharded.
		for (HashType type : HashType.values()) {
			ClusterConfig config = new ClusterConfig();
			config.setHashType(type);
			Sharded.setClusterConfig(config);
			Sharded<HJedisShardInfo> sharded = new Sharded<HJedisShardInfo>(Arrays.asList(shard("a", 1)));
			NodeConfig node = new NodeConfig();
			node.setName("a");
			node.setIp("127.0.0.1");
			node.setPort(6379);
			node.setWeight(1);
			// as the ping thread does: the only node drops out and comes back
			Thread swapper = new Thread(() -> {
				while (!Thread.interrupted()) {
					sharded.reInitialize(Arrays.asList(node));
					sharded.removeBadNode(shard("a", 1));
				}
			});
			swapper.start();
			try {
				// For 1.5 seconds, each lookup must return shard a or throw ClientException; any
				// other exception escapes and fails the test.
				for (long i = 0, end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; i++) {
					try {
						assertEquals("a", sharded.getShardInfo("sid" + i).getName());
					} catch (ClientException noShard) {
					}
				}
			} finally {
				// Interrupt ends the swap loop and join waits for it, so the next hash type's
				// config is never set while a swapper is still running.
				swapper.interrupt();
				swapper.join();
			}
		}
	}
}
