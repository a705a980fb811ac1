package com.evrovan.bizsession.client.redis;

import com.evrovan.bizsession.config.ClusterConfig;

import redis.clients.jedis.Jedis;

public class HJedisClusterPool {
	/**
	 * The shard router and config are static, so each new HJedisClusterPool replaces them for every
	 * instance and every caller.
	 */
	private static HShardedJedis shardedJedis = null;

	private static ClusterConfig clusterConfig = null;

	public HJedisClusterPool(ClusterConfig globalConfig) {
		// The config reaches HShardedJedis through both its constructor and its static setter, and
		// is kept here for the select in getObject.
		shardedJedis = new HShardedJedis(globalConfig);
		HShardedJedis.setClusterConfig(globalConfig);
		clusterConfig = globalConfig;
	}

	public Jedis getObject(String sid) {
		Jedis jedis = shardedJedis.getShard(sid);
		// Switching database on each checkout is needed because a pooled connection may still
		// point at another index from earlier use. A connection that fails here goes back to the
		// pool, which drops it if broken, so the pool is not used up.
		try {
			jedis.select(clusterConfig.getDbIndex());
		} catch (RuntimeException e) {
			jedis.close();
			throw e;
		}
		return jedis;
	}

	/**
	 * Pass the Jedis obtained by getObject with the same sid, so it goes back to the shard pool it
	 * came from.
	 */
	public void returnObject(String sid, Jedis jedis) {
		shardedJedis.returnShard(sid, jedis);
	}

	/**
	 * This overload skips select, so the connection stays on whatever database it last used.
	 */
	public Jedis getObject(byte[] key) {
		return shardedJedis.getShard(key);
	}

	public void returnObject(byte[] key, Jedis jedis) {
		shardedJedis.returnShard(key, jedis);
	}

	public static ClusterConfig getClusterConfig() {
		return clusterConfig;
	}

	/**
	 * Replacing the config changes the database index that later getObject(String) calls select.
	 */
	public static void setClusterConfig(ClusterConfig clusterConfig) {
		HJedisClusterPool.clusterConfig = clusterConfig;
	}

	
}
