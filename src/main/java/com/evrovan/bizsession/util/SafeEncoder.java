package com.evrovan.bizsession.util;

/**
 * Encodes keys to UTF-8 bytes; hands on to Jedis's SafeEncoder.
 */
public class SafeEncoder {

	public static byte[] encode(String str) {
		return redis.clients.util.SafeEncoder.encode(str);
	}
}
