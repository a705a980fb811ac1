/*
 * Stores and reads session data in Redis through a shared HJedisClusterPool, which picks the shard
 * for each sid and selects the configured database. Every public method follows the same order:
 * reject a null sid, borrow a Jedis, serialize keys and values with ObjectByteArrayUtils, run the
 * command, refresh the time to live for the reads and writes that store or return data, then write
 * a debug log and hand the connection back. Failures inside the try are logged and swallowed, so
 * callers get null or nothing instead of an exception. setJedisPool must run first; until then
 * each call throws on the null pool inside its try, and that error is only logged.
 */
package com.evrovan.bizsession.client.redis;

import com.evrovan.bizsession.SessionClient;
import com.evrovan.bizsession.common.ObjectByteArrayUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;

public class RedisClusterSessionClient implements SessionClient{

	private static Log logger = LogFactory.getLog(RedisClusterSessionClient.class);

	/**
	 * Static, so calling setJedisPool on any instance changes the pool for every instance of this
	 * class.
	 */
	private static HJedisClusterPool jedisPool = null;

	private int expire = 3600;

	public HJedisClusterPool getJedisPool() {
		return jedisPool;
	}

	public void setJedisPool(HJedisClusterPool jedisPool) {
		RedisClusterSessionClient.jedisPool = jedisPool;
	}

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}


	@Override
	public void hmset(String sid, Map values) {
		if(!checkIfOkOrLogWarn(sid)){
			return;
		}
		Jedis jedis = null;
		try {
			jedis = jedisPool.getObject(sid);
			Iterator iter = values.entrySet().iterator();
			Map<byte[], byte[]> bSessions = new HashMap<byte[], byte[]>();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				bSessions.put(ObjectByteArrayUtils.toBytes(entry.getKey()), ObjectByteArrayUtils.toBytes(entry.getValue()));
			}

			// The Redis key is sid.getBytes() in the platform default charset; every method here
			// builds it the same way, which is what lets them reach the same entry.
			jedis.hmset(sid.getBytes(), bSessions);
			// Expiry is set after the write, so the time to live restarts from the configured
			// value on every store.
			jedis.expire(sid.getBytes(), HJedisClusterPool.getClusterConfig().getExpireTime());
		} catch (Exception e) {
			logger.error(e, e.getCause());
		} finally {
			// Host and port come from the borrowed connection, so the log shows which shard the
			// sid was routed to.
			if (logger.isDebugEnabled() && jedis != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("HMSet: logging info..................").append("Sid = ").append(sid).append("    Storing host = ")
						.append(jedis.getClient().getHost()).append("  Storing port = ").append(jedis.getClient().getPort());
				logger.debug(sb.toString());
			}
			if (jedis != null) {
				jedisPool.returnObject(sid, jedis);
			}
		}
	}

	@Override
	public void hset(String sid, String key, Object value) {
		if(!checkIfOkOrLogWarn(sid)){
			return;
		}
		Jedis jedis = null;
		try {
			jedis = jedisPool.getObject(sid);
			jedis.hset(sid.getBytes(), ObjectByteArrayUtils.toBytes(key), ObjectByteArrayUtils.toBytes(value));
			jedis.expire(sid.getBytes(), HJedisClusterPool.getClusterConfig().getExpireTime());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e, e.getCause());
		} finally {
			if (logger.isDebugEnabled() && jedis != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("HSet: logging info..................").append("Sid = ").append(sid).append("    Storing host = ")
						.append(jedis.getClient().getHost()).append("  Storing port = ").append(jedis.getClient().getPort());
				logger.debug(sb.toString());
			}
			if (jedis != null)
				jedisPool.returnObject(sid, jedis);
		}
	}

	@Override
	public void set(String sid, Object value) {
		if(!checkIfOkOrLogWarn(sid)){
			return;
		}
		Jedis jedis = null;
		try {
			jedis = jedisPool.getObject(sid);
			jedis.set(sid.getBytes(), ObjectByteArrayUtils.toBytes(value));
			jedis.expire(sid.getBytes(), HJedisClusterPool.getClusterConfig().getExpireTime());
		} catch (Exception e) {
			logger.error(e, e.getCause());
		} finally {
			if (logger.isDebugEnabled() && jedis != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Set: logging info..................").append("Sid = ").append(sid).append("    Storing host = ")
						.append(jedis.getClient().getHost()).append("  Storing port = ").append(jedis.getClient().getPort());
				logger.debug(sb.toString());
			}
			if (jedis != null) {
				jedisPool.returnObject(sid, jedis);
			}
		}
	}

	@Override
	public Map hmget(String sid) {
		if(!checkIfOkOrLogWarn(sid)){
			return null;
		}
		Map result = new HashMap();
		Jedis jedis = null;
		try {
			jedis = jedisPool.getObject(sid);
			Map<byte[], byte[]> bResult = jedis.hgetAll(sid.getBytes());
			Iterator iter = bResult.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				result.put(ObjectByteArrayUtils.toObject((byte[]) entry.getKey()), ObjectByteArrayUtils.toObject((byte[]) entry.getValue()));
			}

			// The expiry call is skipped when nothing came back, so reading an absent session
			// leaves it absent.
			if (result.size() > 0) {
				jedis.expire(sid.getBytes(), HJedisClusterPool.getClusterConfig().getExpireTime());
			}

			// The finally block still runs before this return, so the connection is handed back on
			// success too.
			return result;
		} catch (Exception e) {
			logger.error(e, e.getCause());
			e.printStackTrace();
		} finally {
			if (logger.isDebugEnabled() && jedis != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("HMGet: logging debug............").append("Sid = ").append(sid).append("    Storing host = ")
						.append(jedis.getClient().getHost()).append("  Storing port = ").append(jedis.getClient().getPort());
				logger.debug(sb.toString());
			}
			if (jedis != null)
				jedisPool.returnObject(sid, jedis);
		}
		return null;
	}

	@Override
	public Object hget(String sid, String key) {
		if(!checkIfOkOrLogWarn(sid)){
			return null;
		}
		Jedis jedis = null;
		try {
			jedis = jedisPool.getObject(sid);
			Object value = ObjectByteArrayUtils.toObject(jedis.hget(sid.getBytes(), ObjectByteArrayUtils.toBytes(key)));
			if (null != value) {
				jedis.expire(sid.getBytes(), HJedisClusterPool.getClusterConfig().getExpireTime());
			}
			return value;
		} catch (Exception e) {
			logger.error(e, e.getCause());
		} finally {
			if (logger.isDebugEnabled() && jedis != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Hget: logging debug............").append("Sid = ").append(sid).append("    Storing host = ")
						.append(jedis.getClient().getHost()).append("  Storing port = ").append(jedis.getClient().getPort());
				logger.debug(sb.toString());
			}
			if (jedis != null)
				jedisPool.returnObject(sid, jedis);
		}
		return null;
	}

	@Override
	public void hdel(String sid, String key) {
		if(!checkIfOkOrLogWarn(sid)){
			return;
		}
		Jedis jedis = null;
		try {
			jedis = jedisPool.getObject(sid);
			jedis.hdel(sid.getBytes(), ObjectByteArrayUtils.toBytes(key));
		} catch (Exception e) {
			logger.error(e, e.getCause());
		} finally {
			if (logger.isDebugEnabled() && jedis != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("HDel: logging debug............").append("Sid = ").append(sid).append("    Storing host = ")
						.append(jedis.getClient().getHost()).append("  Storing port = ").append(jedis.getClient().getPort());
				logger.debug(sb.toString());
			}
			if (jedis != null)
				jedisPool.returnObject(sid, jedis);
		}
	}

	@Override
	public Set<String> hkeys(String sid) {
		if(!checkIfOkOrLogWarn(sid)){
			return null;
		}
		Set<String> stringKeys = new HashSet<String>();
		Jedis jedis = null;
		try {
			jedis = jedisPool.getObject(sid);
			Set<byte[]> keys = jedis.hkeys(sid.getBytes());
			for (byte[] key : keys) {
				stringKeys.add((String) ObjectByteArrayUtils.toObject(key));
			}
			jedis.expire(sid.getBytes(), HJedisClusterPool.getClusterConfig().getExpireTime());
			return stringKeys;
		} catch (Exception e) {
			logger.error(e, e.getCause());
			e.printStackTrace();
		} finally {
			if (jedis != null)
				jedisPool.returnObject(sid, jedis);
		}
		return null;
	}

	@Override
	public void del(String sid) {
		if(!checkIfOkOrLogWarn(sid)){
			return;
		}
		Jedis jedis = null;
		try {
			jedis = jedisPool.getObject(sid);
			// A null connection returns early, and the finally block skips handing it back because
			// jedis is null.
			if(jedis == null){
				logger.warn("del operation failed,fetched jedis is null,[sid:"+sid+"].");
				return;
			}
			jedis.del(sid.getBytes());
		} catch (Exception e) {
			logger.warn(e, e.getCause());
		} finally {
			if (logger.isDebugEnabled() && jedis != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Del: logging debug............").append("Sid = ").append(sid).append("    Storing host = ")
						.append(jedis.getClient().getHost()).append("  Storing port = ").append(jedis.getClient().getPort());
				logger.debug(sb.toString());
			}
			if (jedis != null)
				jedisPool.returnObject(sid, jedis);
		}
	}

	/**
	 * Rejects only null; an empty sid passes and is used as a key. The warning text is the same
	 * whichever method calls it.
	 */
	private boolean checkIfOkOrLogWarn(String sid) {
		boolean isOk = true;
		if(sid == null){
			logger.warn("del operation failed,parameter:[sid:null");
			isOk = false;
		}
		return isOk;
	}

	@Override
	public Object get(String sid) {
		if(!checkIfOkOrLogWarn(sid)){
			return null;
		}
		Jedis jedis = null;
		try {
			jedis = jedisPool.getObject(sid);
			Object result = ObjectByteArrayUtils.toObject(jedis.get(sid.getBytes()));
			jedis.expire(sid.getBytes(), HJedisClusterPool.getClusterConfig().getExpireTime());
			return result;
		} catch (Exception e) {
			logger.error(e, e.getCause());
			e.printStackTrace();
		} finally {
			if (logger.isDebugEnabled() && jedis != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Get: logging debug............").append("Sid = ").append(sid).append("    Storing host = ")
						.append(jedis.getClient().getHost()).append("  Storing port = ").append(jedis.getClient().getPort());
				logger.debug(sb.toString());
			}
			if (jedis != null)
				jedisPool.returnObject(sid, jedis);
		}
		return null;
	}
}
