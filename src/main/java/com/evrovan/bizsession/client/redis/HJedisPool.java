package com.evrovan.bizsession.client.redis;

import com.evrovan.bizsession.client.SessionClientFactory;

import java.util.List;

import redis.clients.jedis.Jedis;

public class HJedisPool
{
	/**
	 * Static, so every HJedisPool instance shares one shard set and constructing a new pool
	 * replaces the shards for all earlier instances.
	 */
	private static HShardedJedis shardedJedis = null;

	public HJedisPool(List<HJedisShardInfo> shards)
	{
		shardedJedis = new HShardedJedis(shards);
	}

	public Jedis getObject(String key)
	{
		Jedis jedis = shardedJedis.getShard(key);
		// Only the String-key path selects SessionClientFactory.DB_INDEX; the byte[] overloads
		// return the shard connection without selecting a database. A connection that fails here
		// goes back to the pool, which drops it if broken, so the pool is not used up.
		try
		{
			jedis.select(SessionClientFactory.DB_INDEX);
		}
		catch (RuntimeException e)
		{
			jedis.close();
			throw e;
		}
		return jedis;
	}

	public void returnObject(String key, Jedis jedis)
	{
		shardedJedis.returnShard(key, jedis);
	}

	public Jedis getObject(byte[] key)
	{
		return shardedJedis.getShard(key);
	}

	public void returnObject(byte[] key, Jedis jedis)
	{
		shardedJedis.returnShard(key, jedis);
	}
}
