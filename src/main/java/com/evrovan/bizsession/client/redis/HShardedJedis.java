package com.evrovan.bizsession.client.redis;

import com.evrovan.bizsession.config.ClusterConfig;
import com.evrovan.bizsession.util.Sharded;

import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * Lends a Jedis connection from the pool of the shard that owns the key. Pools are kept by shard
 * name, so every shard needs a name.
 */
public class HShardedJedis extends Sharded<HJedisShardInfo> {

	/**
	 * initJedisPool runs after super(shards) so that getAllShardInfo already holds the shards it
	 * builds pools for.
	 */
	public HShardedJedis(List<HJedisShardInfo> shards) {
		super(shards);
		jedisPoolList = initJedisPool(getAllShardInfo());
	}

	public HShardedJedis(ClusterConfig clusterConfig) {
		super(clusterConfig);
	}

	/**
	 * The shard is looked up before the pools are read: a rebuild publishes the new pools first.
	 */
	public Jedis getShard(String key) {
		// A shard whose name is not in the pool map gives null here, and getResource then throws
		// NullPointerException.
		HJedisShardInfo info = getShardInfo(key);
		return jedisPoolList.get(info.getName()).getResource();
	}

	public Jedis getShard(byte[] key) {
		HJedisShardInfo info = getShardInfo(key);
		return jedisPoolList.get(info.getName()).getResource();
	}

	/**
	 * close() hands a pooled connection back to the pool that lent it, even after the shards
	 * have changed.
	 */
	public void returnShard(String key, Jedis jedis) {
		jedis.close();
	}

	public void returnShard(byte[] key, Jedis jedis) {
		jedis.close();
	}
}
