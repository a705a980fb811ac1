/*
 * Health checks for Redis nodes: a node counts as alive if a fresh connection can authenticate
 * when a password is set and then write a key, tried up to TRY_TIMES times with a TRY_INTERNAL
 * pause after each try. The retry settings are static and shared by every caller; setProps
 * overwrites them from a cluster config, so calls made before it use the defaults of 3 tries and
 * 2000 ms.
 */
package com.evrovan.bizsession.util;

import com.evrovan.bizsession.client.redis.HJedisShardInfo;
import com.evrovan.bizsession.config.ClusterConfig;
import com.evrovan.bizsession.config.NodeConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;

public class RedisAliveUtil {

	private static Log logger = LogFactory.getLog(RedisAliveUtil.class);

	/**
	 * Milliseconds to sleep after each try.
	 */
	private static int TRY_INTERNAL = 2000;
	
	private static int TRY_TIMES = 3;

	/**
	 * Only positive values replace the defaults; the interval comes in seconds, so 5 becomes 5000
	 * ms.
	 */
	public static void setProps(ClusterConfig clusterConfig) {
		if(logger.isDebugEnabled()){
			logger.debug("TRY_TIMES:"+clusterConfig.getPingTimes());
			logger.debug("TRY_INTERNAL:"+clusterConfig.getPingInternal());
		}
		if(clusterConfig.getPingTimes() > 0){
			TRY_TIMES = clusterConfig.getPingTimes();
		}
		if(clusterConfig.getPingInternal()>0){
			TRY_INTERNAL = clusterConfig.getPingInternal() * 1000;
		}
	}

	public static boolean isAlive(HJedisShardInfo shardInfo) {

		/**
		 * 不存在主节点 不处理
		 * 
		 */
		if (null == shardInfo) {
			return false;
		}

		return isAlive(shardInfo.getHost(), shardInfo.getPort(),
				shardInfo.getPassword());
	}

	public static boolean isAlive(NodeConfig nodeConfig) {

		/**
		 * 不存在主节点 不处理
		 * 
		 */
		if (null == nodeConfig) {
			return false;
		}

		return isAlive(nodeConfig.getIp(), nodeConfig.getPort(),
				nodeConfig.getPwd());
	}

	public static boolean isAlive(String host, int port, String pwd) {
		boolean alive = false;

		// The sleep runs before the alive check, so even a first-try success waits one full
		// interval: with the defaults a live node costs 2 seconds and a dead one 6.
		for (int i = 0; i < TRY_TIMES; i++) {

			alive = ping(host, port,pwd, i + 1);

			logger.debug("wait which time:" + i);
			try {
				Thread.currentThread().sleep(TRY_INTERNAL);
			} catch (Exception e) {
				logger.warn(e);
			}
			if(alive){
				break;
			}
		}
		if (!alive) {
			logger.error("Redis server  reconnected " + TRY_TIMES
					+ " times,  and all failed:   " + host);
		}

		return alive;
	}

	/**
	 * Opens and closes its own connection on each call; any exception from connect, auth or set
	 * yields false.
	 */
	private static boolean ping(String host, int port,String pwd, int time) {
		boolean isActive = false;

		Jedis jedis = null;
		try {
			if(logger.isDebugEnabled()){
				logger.debug("ping redis, [host:"+host+",port:"+port+",time:"+time+"]");
			}
			jedis = new Jedis(host, port);
			
			// A write is used as the health check, so a node that accepts connections but rejects
			// auth or writes counts as down. A node without a password gets no auth.
			if (pwd != null && !pwd.isEmpty()) {
				jedis.auth(pwd);
			}
			jedis.set("ping", "ping");
			isActive = true;

		} catch (Exception e) {
			logger.warn("ping redis, [host:"+host+",port:"+port+",time:"+time+"]",e);
			return isActive;
		} finally
		
		{
			destroyRedis(jedis);
		}
		
		return isActive;
	}
	
	/**
	 * 销毁Redis
	 * 
	 * @param jedis
	 */
	private  static void destroyRedis(Jedis jedis) {
		if (jedis == null) {
			return;
		}
		try {
			// Sends QUIT only on a live connection, then disconnects even if QUIT fails; errors
			// are logged and swallowed.
			if (jedis.isConnected()) {
				try {
					jedis.quit();
				} catch (Exception e) {
					logger.warn(e);
				}
				jedis.disconnect();
			}
		} catch (Exception e) {
			logger.warn(e);
		}
	}

}
