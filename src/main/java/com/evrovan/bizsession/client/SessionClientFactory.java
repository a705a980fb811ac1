/*
 * Builds one cluster session client for the whole class loader and hands the same object to every
 * caller. The first getSessionClient call reads the required settings from bizsession.properties,
 * then asks ZooKeeper for the normal nodes and the node count and stores both on the config. It
 * gives that config to RedisAliveUtil and wraps an HJedisClusterPool over it in a
 * RedisClusterSessionClient. Every later call returns that stored client. A missing, blank or
 * unparsable setting fails the first call with a ClientConfigurationException, so no client is
 * stored and the next call starts over.
 */
package com.evrovan.bizsession.client;

import com.evrovan.bizsession.SessionClient;
import com.evrovan.bizsession.client.redis.HJedisClusterPool;
import com.evrovan.bizsession.client.redis.RedisClusterSessionClient;
import com.evrovan.bizsession.config.ClusterConfig;
import com.evrovan.bizsession.enums.HashType;
import com.evrovan.bizsession.exception.ClientConfigurationException;
import com.evrovan.bizsession.util.RedisAliveUtil;
import com.evrovan.bizsession.zookeeper.ZookeeperClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Hands out the shared cluster session client, and holds the defaults of the fixed-shard clients.
 */
public class SessionClientFactory {

	/** 会话过期时间（秒） */
	public static final int EXPIRE = 1800;

	/** 固定分片 Redis 客户端使用的数据库 */
	public static final int DB_INDEX = 0;

	/** memcached 连接池设置 */
	public static final boolean FAIL_OVER = true;
	public static final int INIT_CONN = 5;
	public static final int MIN_CONN = 5;
	public static final int MAX_CONN = 250;
	public static final long MAINT_SLEEP = 30000;
	public static final boolean NAGLE = false;
	public static final int SOCKET_TO = 3000;
	/**
	 * Stays off: HShardedMem.getShard(byte[]) treats a pool with alive-check on as failed.
	 */
	public static final boolean ALIVE_CHECK = false;

	private static final String CONFIG_FILE = "bizsession.properties";

	/**
	 * Created when the class loads, so getFactory needs no lock; the instance state lives only in
	 * sessionClient.
	 */
	private static final SessionClientFactory factory = new SessionClientFactory();

	private SessionClient sessionClient = null;

	private SessionClientFactory() {
	}

	public static SessionClientFactory getFactory() {
		return factory;
	}

	/**
	 * On first use reads bizsession.properties and the normal nodes registered in ZooKeeper, and
	 * builds the cluster client; later calls return that same client.
	 */
	public synchronized SessionClient getSessionClient() {
		// The check runs under the method's lock, so two threads arriving together cannot build
		// two pools.
		if (sessionClient == null) {
			ClusterConfig config = loadConfig();
			// Both ZooKeeper reads use the address from the zookeepers setting, so that server
			// must be reachable before the first call.
			config.setNodes(ZookeeperClient.getNormalNode(config.getZookeepers()));
			config.setNodeNum(ZookeeperClient.getNodeNum(config.getZookeepers()));
			// RedisAliveUtil takes its ping count and interval from this config; the tests show
			// isAlive timing follow pingTimes and pingInternal.
			RedisAliveUtil.setProps(config);
			RedisClusterSessionClient client = new RedisClusterSessionClient();
			client.setJedisPool(new HJedisClusterPool(config));
			sessionClient = client;
		}
		return sessionClient;
	}

	private static ClusterConfig loadConfig() {
		InputStream in = SessionClientFactory.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
		// getResourceAsStream returns null when the file is absent; failing here gives a clearer
		// message than a failure inside load.
		if (in == null) {
			throw new ClientConfigurationException(CONFIG_FILE + " is not on the classpath");
		}
		Properties props = new Properties();
		try {
			props.load(in);
			in.close();
		} catch (IOException e) {
			throw new ClientConfigurationException(e);
		}
		ClusterConfig config = new ClusterConfig();
		config.setZookeepers(getSetting(props, "zookeepers"));
		try {
			config.setDbIndex(Integer.parseInt(getSetting(props, "dbIndex")));
			config.setHashType(HashType.valueOf(getSetting(props, "hashType")));
			config.setExpireTime(Integer.parseInt(getSetting(props, "expireTime")));
			config.setPingTimes(Integer.parseInt(getSetting(props, "pingTimes")));
			config.setPingInternal(Integer.parseInt(getSetting(props, "pingInternal")));
		} catch (IllegalArgumentException e) {
			throw new ClientConfigurationException("unreadable setting in " + CONFIG_FILE, e);
		}
		return config;
	}

	private static String getSetting(Properties props, String key) {
		String value = props.getProperty(key);
		// A value made only of spaces counts as missing, and surrounding spaces are cut, so
		// "dbIndex= 2 " reads as "2".
		if (value == null || value.trim().isEmpty()) {
			throw new ClientConfigurationException("missing setting " + key + " in " + CONFIG_FILE);
		}
		return value.trim();
	}
}
