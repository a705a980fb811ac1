/*
 * Routes memcached operations to one of several shards, each served by its own named SockIOPool.
 * Construction hands the shard list to Sharded, which picks a shard per key, and then init()
 * builds and initializes a pool for every shard, so the pools exist before any operation runs.
 * Each operation calls getShard, which picks the shard and builds a fresh MemCachedClient bound to
 * its pool name. The String overload also probes the server and drops the shard from the shared
 * shard list and status map when the probe throws. The caller then issues a single MemCachedClient
 * call on that client.
 */
package com.evrovan.bizsession.client.mem;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;
import com.schooner.MemCached.MemcachedItem;
import com.evrovan.bizsession.client.SessionClientFactory;
import com.evrovan.bizsession.common.Hashing;
import com.evrovan.bizsession.util.Sharded;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings(value = { "rawtypes", "unchecked" })
public class HShardedMem extends Sharded<HMemShardInfo> {

	private static Log logger = LogFactory.getLog(HShardedMem.class);

	public HShardedMem(List<HMemShardInfo> shards) {
		super(shards);
		init();
	}

	public HShardedMem(List<HMemShardInfo> shards, Hashing algo) {
		super(shards, algo);
		init();
	}

	public HShardedMem(List<HMemShardInfo> shards, Pattern keyTagPattern) {
		super(shards, keyTagPattern);
		init();
	}

	public HShardedMem(List<HMemShardInfo> shards, Hashing algo, Pattern keyTagPattern) {
		super(shards, algo, keyTagPattern);
		init();
	}

	// Iterates the shard list as it stands now; shards that getShard removes later keep their
	// pools.
	public void init() {
		for (HMemShardInfo info : getAllShardInfo()) {
			createSockInstance(info);
		}
	}

	// The probe add stores key "test" with an empty value only if it is absent, so it can leave
	// that entry on the server. When the probe throws, the shard is removed from the list, marked
	// false in getShardsStatus() and logged, and the key is looked up again. The shard Sharded
	// returns then is used without a second probe, so an exception there reaches the caller.
	public MemCachedClient getShard(String key) {
		HMemShardInfo shardInfo = getShardInfo(key);
		MemCachedClient client = null;
		try {
			client = new MemCachedClient(shardInfo.getName());
			// probe the server; failure marks the shard as down
			client.add("test", "");
			StringBuilder sb = new StringBuilder();
			sb.append("Logging info..................").append("    Storing host = ").append(shardInfo.getHost()).append("  Storing port = ")
					.append(shardInfo.getPort());
			logger.info(sb.toString());
		} catch (Exception e) {
			// The contains check makes a later failure for a shard that was already removed skip
			// the removal, the status update and the log.
			if (getAllShardInfo().contains(shardInfo)) {
				getAllShardInfo().remove(shardInfo);
				getShardsStatus().put(shardInfo, false);
				logger.error("缓存服务器出现宕机事故。。。。。。： " + shardInfo.getHost());
			}
			HMemShardInfo infoNew = getShardInfo(key);
			client = new MemCachedClient(infoNew.getName());
		}
		return client;
	}

	// Byte-key lookup sends no probe. It reads the pool registered under the shard name and takes
	// the fallback branch, deleteShardInfo(key) followed by a fresh lookup, whenever that pool's
	// alive check is enabled, which createSockInstance sets from SessionClientFactory.ALIVE_CHECK.
	// The host logged in the catch block is the first shard's, not the replacement's.
	public MemCachedClient getShard(byte[] key) {
		HMemShardInfo info = getShardInfo(key);
		MemCachedClient client = null;
		try {
			SockIOPool current = SockIOPool.getInstance(info.getName());
			if (current.getAliveCheck()) {
				throw new Exception("");
			}
			client = new MemCachedClient(info.getName());
			StringBuilder sb = new StringBuilder();
			sb.append("Logging info..................").append("    Storing host = ").append(info.getHost()).append("  Storing port = ")
					.append(info.getPort());
			logger.info(sb.toString());
		} catch (Exception e) {
			deleteShardInfo(key);
			HMemShardInfo infoNew = getShardInfo(key);
			client = new MemCachedClient(infoNew.getName());
			logger.error("缓存服务器出现宕机事故。。。。。。： " + info.getHost());
		}
		return client;
	}

	// SockIOPool.getInstance returns the pool registered under that name and creates it if needed,
	// so the shard name links this setup to every MemCachedClient built later. Each pool serves
	// one host:port; for example, host "cache1" and port 11211 give the server "cache1:11211".
	// Failover, connection counts, maintenance sleep, Nagle, socket timeout and alive check all
	// come from SessionClientFactory constants, and initialize() runs after they are set.
	private void createSockInstance(HMemShardInfo info) {
		SockIOPool pool = SockIOPool.getInstance(info.getName());
		String[] servers = { info.getHost() + ":" + info.getPort() };
		pool.setServers(servers);
		pool.setFailover(SessionClientFactory.FAIL_OVER);
		pool.setInitConn(SessionClientFactory.INIT_CONN);
		pool.setMinConn(SessionClientFactory.MIN_CONN);
		pool.setMaxConn(SessionClientFactory.MAX_CONN);
		pool.setMaintSleep(SessionClientFactory.MAINT_SLEEP);
		pool.setNagle(SessionClientFactory.NAGLE);
		pool.setSocketTO(SessionClientFactory.SOCKET_TO);
		pool.setAliveCheck(SessionClientFactory.ALIVE_CHECK);
		pool.initialize();
	}

	// The hashCode and expiry arguments of these overloads go to MemCachedClient unchanged; only
	// key decides the shard, through getShard.
	public boolean add(String key, Object value) {
		MemCachedClient client = getShard(key);
		return client.add(key, value);
	}

	public boolean add(String key, Object value, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.add(key, value, hashCode);
	}

	public boolean add(String key, Object value, Date expiry) {
		MemCachedClient client = getShard(key);
		return client.add(key, value, expiry);
	}

	public boolean add(String key, Object value, Date expiry, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.add(key, value, expiry, hashCode);
	}

	public boolean replace(String key, Object value) {
		MemCachedClient client = getShard(key);
		return client.replace(key, value);
	}

	public boolean replace(String key, Object value, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.replace(key, value, hashCode);
	}

	public boolean replace(String key, Object value, Date expiry) {
		MemCachedClient client = getShard(key);
		return client.replace(key, value, expiry);
	}

	public boolean replace(String key, Object value, Date expiry, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.replace(key, value, expiry, hashCode);
	}

	// The three shorter overloads call getShard here and again inside the four-argument version,
	// so the String probe runs twice per call. The counter is stored with set as a Long.
	public boolean storeCounter(String key, Long counter) {
		getShard(key);
		return storeCounter(key, counter, null, null);
	}

	public boolean storeCounter(String key, Long counter, Date date) {
		getShard(key);
		return storeCounter(key, counter, date, null);
	}

	public boolean storeCounter(String key, Long counter, Date date, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.set(key, counter, date, hashCode);
	}

	public boolean storeCounter(String key, Long counter, Integer hashCode) {
		getShard(key);
		return storeCounter(key, counter, null, hashCode);
	}

	public long getCounter(String key) {
		getShard(key);
		return getCounter(key, null);
	}

	// Returns -1 for a null key and for any read or parse failure. The value is fetched as a
	// string and parsed with Long.parseLong, so a missing key (null) or a non-numeric value such
	// as "abc" both end at -1. A stored counter of -1 therefore cannot be told apart from a
	// failure.
	public long getCounter(String key, Integer hashCode) {
		if (key == null) {
			if (logger.isErrorEnabled()) {
				logger.error("null key for getCounter()");
			}
			return -1;
		}
		long counter = -1;
		try {
			counter = Long.parseLong((String) get(key, hashCode, true));
		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				logger.info(String.format("Failed to parse Long value for key: %s", key));
			}
		}
		return counter;
	}

	public long addOrIncr(String key) {
		MemCachedClient client = getShard(key);
		return client.addOrIncr(key);
	}

	public long addOrIncr(String key, long inc) {
		MemCachedClient client = getShard(key);
		return client.addOrIncr(key, inc);
	}

	public long addOrIncr(String key, long inc, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.addOrIncr(key, inc, hashCode);
	}

	public long addOrDecr(String key) {
		MemCachedClient client = getShard(key);
		return client.addOrDecr(key);
	}

	public long addOrDecr(String key, long inc) {
		MemCachedClient client = getShard(key);
		return client.addOrDecr(key, inc);
	}

	public long addOrDecr(String key, long inc, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.addOrDecr(key, inc, hashCode);
	}

	public long incr(String key) {
		MemCachedClient client = getShard(key);
		return client.incr(key);
	}

	public long incr(String key, long inc) {
		MemCachedClient client = getShard(key);
		return client.incr(key, inc);
	}

	public long incr(String key, long inc, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.incr(key, inc, hashCode);
	}

	public long decr(String key) {
		MemCachedClient client = getShard(key);
		return client.decr(key);
	}

	public long decr(String key, long inc) {
		MemCachedClient client = getShard(key);
		return client.decr(key, inc);
	}

	public long decr(String key, long inc, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.decr(key, inc, hashCode);
	}

	public boolean delete(String key) {
		MemCachedClient client = getShard(key);
		return client.delete(key);
	}

	public boolean set(String key, Object value) {
		MemCachedClient client = getShard(key);
		return client.set(key, value);
	}

	public boolean set(String key, Object value, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.set(key, value, hashCode);
	}

	public boolean set(String key, Object value, Date expiry) {
		MemCachedClient client = getShard(key);
		return client.set(key, value, expiry);
	}

	public boolean set(String key, Object value, Date expiry, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.set(key, value, expiry, hashCode);
	}

	public Object get(String key) {
		MemCachedClient client = getShard(key);
		return client.get(key);
	}

	public Object get(String key, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.get(key, hashCode);
	}

	public MemcachedItem gets(String key) {
		MemCachedClient client = getShard(key);
		return client.gets(key);
	}

	public MemcachedItem gets(String key, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.gets(key, hashCode);
	}

	public Object get(String key, Integer hashCode, boolean asString) {
		MemCachedClient client = getShard(key);
		return client.get(key, hashCode, asString);
	}

	// key only picks the shard: every name in keys is fetched from that one shard's pool, even
	// keys that Sharded would place on another shard.
	public Object[] getMultiArray(String key, String[] keys) {
		MemCachedClient client = getShard(key);
		return client.getMultiArray(keys);
	}

	public Object[] getMultiArray(String key, String[] keys, Integer[] hashCodes) {
		MemCachedClient client = getShard(key);
		return client.getMultiArray(keys, hashCodes);
	}

	public Object[] getMultiArray(String key, String[] keys, Integer[] hashCodes, boolean asString) {
		MemCachedClient client = getShard(key);
		return client.getMultiArray(keys, hashCodes, asString);
	}

	// Passes null hashCodes to the three-argument overload, which calls getShard again.
	public Map<String, Object> getMulti(String key, String[] keys) {
		getShard(key);
		return getMulti(key, keys, null);
	}

	public Map<String, Object> getMulti(String key, String[] keys, Integer[] hashCodes) {
		MemCachedClient client = getShard(key);
		return client.getMulti(keys, hashCodes);
	}

	public Map<String, Object> getMulti(String key, String[] keys, Integer[] hashCodes, boolean asString) {
		MemCachedClient client = getShard(key);
		return client.getMulti(keys, hashCodes, asString);
	}

	public boolean sync(String key, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.sync(key, hashCode);
	}

	public boolean sync(String key) {
		MemCachedClient client = getShard(key);
		return client.sync(key);
	}

	public boolean append(String key, Object value, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.append(key, value, hashCode);
	}

	public boolean append(String key, Object value) {
		MemCachedClient client = getShard(key);
		return client.append(key, value);
	}

	// casUnique is the token returned by gets; memcached applies the write only if the entry has
	// not changed since that read.
	public boolean cas(String key, Object value, Integer hashCode, long casUnique) {
		MemCachedClient client = getShard(key);
		return client.cas(key, value, hashCode, casUnique);
	}

	public boolean cas(String key, Object value, Date expiry, long casUnique) {
		MemCachedClient client = getShard(key);
		return client.cas(key, value, expiry, casUnique);
	}

	public boolean cas(String key, Object value, Date expiry, Integer hashCode, long casUnique) {
		MemCachedClient client = getShard(key);
		return client.cas(key, value, expiry, hashCode, casUnique);
	}

	public boolean cas(String key, Object value, long casUnique) {
		MemCachedClient client = getShard(key);
		return client.cas(key, value, casUnique);
	}

	public boolean prepend(String key, Object value, Integer hashCode) {
		MemCachedClient client = getShard(key);
		return client.prepend(key, value, hashCode);
	}

	public boolean prepend(String key, Object value) {
		MemCachedClient client = getShard(key);
		return client.prepend(key, value);
	}

}
