package com.evrovan.bizsession.common;

/**
 * Hash used to place keys and shards; MURMUR_HASH hands on to Jedis's MurmurHash.
 */
public interface Hashing {

	public static final Hashing MURMUR_HASH = new Hashing() {

		public long hash(String key) {
			return redis.clients.util.Hashing.MURMUR_HASH.hash(key);
		}

		public long hash(byte[] key) {
			return redis.clients.util.Hashing.MURMUR_HASH.hash(key);
		}
	};

	/**
	 * Every client must hash a given key the same way, or the same key would be placed on
	 * different shards.
	 */
	public long hash(String key);

	public long hash(byte[] key);
}
