/*
 * Holds one shard's weight, address, password and expiry, all fixed by the constructor. Subclasses
 * supply the name that sharding code uses as the shard's key.
 */
package com.evrovan.bizsession.util;

/**
 * One shard's address, password, weight and expiry; the name identifies it in Sharded.
 */
public abstract class ShardInfo<T> {
	private int weight;
	private String host;
	private int port;
	private String password;
	private int expire;

	public ShardInfo() {
	}

	/**
	 * Arguments come in the order weight, host, port, password, expire.
	 */
	public ShardInfo(int weight, String host, int port, String password, int expire) {
		this.weight = weight;
		this.host = host;
		this.port = port;
		this.password = password;
		this.expire = expire;
	}

	public int getWeight() {
		return weight;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * HShardedJedis looks up its pool by this name, so two shards with the same name share one
	 * pool entry.
	 */
	public abstract String getName();
}
