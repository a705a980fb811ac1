package com.evrovan.bizsession.util;

import com.evrovan.bizsession.client.redis.HJedisShardInfo;
import com.evrovan.bizsession.common.Hashing;
import com.evrovan.bizsession.config.ClusterConfig;
import com.evrovan.bizsession.config.NodeConfig;
import com.evrovan.bizsession.enums.HashType;
import com.evrovan.bizsession.enums.NodeChgType;
import com.evrovan.bizsession.exception.ClientException;
import com.evrovan.bizsession.zookeeper.ZookeeperClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.util.SafeEncoder;

/**
 * Routes keys to Redis shards, by modulo or by a weighted hash ring, and drops and restores nodes
 * using a background ping loop and ZooKeeper change events.
 */
public class Sharded<S extends ShardInfo> {

	/** 日志句柄 */
	private static Log logger = LogFactory.getLog(Sharded.class);

	/**
	 * Static, so every instance shares one config, and the last one constructed from a config wins;
	 * the fixed-list constructors leave it as it is.
	 */
	protected static ClusterConfig clusterConfig;

	protected static Set<String> redisIps;

	protected static int DEFAULT_WEIGHT = 1;
	
	/**
	 * Volatile, as the ping and ZooKeeper threads swap in new lists while lookups run; a lookup reads
	 * each once.
	 */
	protected volatile List<S> shards = null;
	private volatile TreeMap<Long, S> nodes;

	protected ExecutorService executorService;

	protected volatile Future<?> lastFuture;

	/**
	 * Copy-on-write, so the ping thread can remove entries while it iterates.
	 */
	List<NodeConfig> badNodes = new CopyOnWriteArrayList<NodeConfig>();

	private ZkClient watcher;

	protected static volatile Map<String, JedisPool> jedisPoolList = new HashMap<String, JedisPool>();
	
	private Hashing algo;

	private Map<S, Boolean> shardsStatus = new HashMap<S, Boolean>();

	
	public static ClusterConfig getClusterConfig() {
		return clusterConfig;
	}

	public static void setClusterConfig(ClusterConfig clusterConfig) {
		Sharded.clusterConfig = clusterConfig;
	}

	public List<S> getShards() {
		return shards;
	}

	public void setShards(List<S> shards) {
		this.shards = shards;
	}

	public TreeMap<Long, S> getNodes() {
		return nodes;
	}

	public void setNodes(TreeMap<Long, S> nodes) {
		this.nodes = nodes;
	}

	public Hashing getAlgo() {
		return algo;
	}

	/**
	 * The live shard list: a shard removed from it receives no more keys.
	 */
	public List<S> getAllShardInfo() {
		return shards;
	}

	public Map<S, Boolean> getShardsStatus() {
		return shardsStatus;
	}
	

	/** pattern to get the key tag part **/
	private Pattern tagPattern = null;

	/**
	 * Order matters: initialize builds shards and pools before the ping task starts reading them.
	 */
	public Sharded(ClusterConfig globalConfig) {
		this.clusterConfig = globalConfig;
		initialize();
		newFixedThreadPool();
		startPingTask();
	}

	public Sharded(List<S> shards) {
		this(shards, Hashing.MURMUR_HASH);
	}

	public Sharded(List<S> shards, Hashing algo) {
		this(shards, algo, null);
	}

	public Sharded(List<S> shards, Pattern tagPattern) {
		this(shards, Hashing.MURMUR_HASH, tagPattern);
	}

	/**
	 * For a fixed shard list: builds the shards and the hash ring only, with no ZooKeeper watcher
	 * and no ping task.
	 */
	public Sharded(List<S> shards, Hashing algo, Pattern tagPattern) {
		this.algo = algo;
		this.tagPattern = tagPattern;
		this.shards = new ArrayList<S>(shards);
		this.nodes = initHashTarget(this.shards);
		for (S shard : this.shards) {
			shardsStatus.put(shard, true);
		}
	}

	protected void reInitialize() {
		
		// 从zk中获取正常的节点，避免其他client修改没有生效的节点
		List<NodeConfig> normalNodes = ZookeeperClient
				.getNormalNode(clusterConfig.getZookeepers());
		// Bad nodes are cleared only after the rebuild from ZooKeeper's normal nodes, because that
		// list is taken as the current truth; an empty answer keeps the old state, bad nodes too.
		reInitialize(normalNodes);
		if (!normalNodes.isEmpty()) {
			badNodes.clear();
		}
	}
	
	protected  void initialize(){

		this.algo = Hashing.MURMUR_HASH;
		List<NodeConfig> nodeConfigs = clusterConfig.getNodes();

		if (null != nodeConfigs && !nodeConfigs.isEmpty()) {
			this.shards = initShardInfo(nodeConfigs);
			loadIps(nodeConfigs);
		}

		if (null != shards && !shards.isEmpty()) {

			this.nodes = initHashTarget(shards);

			// Shards are always built as HJedisShardInfo, which is what makes this double cast
			// work.
			this.jedisPoolList = initJedisPool((List<HJedisShardInfo>) (List) shards);
		}

		if (null == this.watcher) {
			this.watcher = new ZkClient(clusterConfig.getZookeepers());

			watcher.subscribeDataChanges("/bizsession/cache-chg-type",
					new IZkDataListener() {

						@Override
						public void handleDataDeleted(String dataPath)
								throws Exception {

						}

						@Override
						public void handleDataChange(String dataPath,
								Object data) throws Exception {
							try {

								// Only an ADD_NODE id triggers a rebuild; other values are just
								// logged.
								if (data.equals(NodeChgType.ADD_NODE.getId())) {

									reInitialize();
								}

								logger.info("Cluster configuration has been updated : dataPath   "
										+ dataPath + "  data " + data);
							} catch (Exception e) {
								logger.error("Failed to update zookeeper change :  dataPath   "
										+ dataPath + "  data " + data);
							}
						}
					});

		}
	}
	
	private void newFixedThreadPool() {
		// A single worker runs the endless ping loop; further tasks submitted would queue behind
		// it and never run.
		this.executorService = new ThreadPoolExecutor(1, 1, 0L,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	protected void startPingTask() {
		try {
			logger.info("start redis ping task...");
			Runnable task = createPingTask();
			this.lastFuture = executorService.submit(task);
		} catch (Throwable ex) {
			logger.error("start redis ping task error!", ex);
			throw new ClientException(ex);
		}
		logger.info("start redis ping task successfully!");
	}
	
	protected Runnable createPingTask() {
		return new Runnable() {
			@Override
			public void run() {
				// Loops with no pause of its own; pacing comes only from the sleeps inside
				// isAlive. A throwable is logged and the next pass runs.
				while (true) {
					try {
						doPingTask();
					} catch (Throwable e) {
						logger.error("run redis ping task error", e);
					}
				}
			}
		};
	}
	
	protected void doPingTask() {
		if(logger.isDebugEnabled()){
			logger.debug("doPingTask...");
		}
		List<NodeConfig> nodeConfigList = clusterConfig.getNodes();
		if(nodeConfigList != null && !nodeConfigList.isEmpty()){
			if(logger.isDebugEnabled()){
				logger.debug("ping normal nodes...");
			}

			boolean isAlive = false;
			HJedisShardInfo hJedisShardInfo = null;

			for (NodeConfig nCfg : nodeConfigList) {

				isAlive = RedisAliveUtil.isAlive(nCfg);
				if (!isAlive) {

					hJedisShardInfo = convert(nCfg);

					badNodes.add(nCfg);

					logger.error("Redis server is down and start to invoke back server, bad node address is : "
							+ hJedisShardInfo.getHost()
							+ ":"
							+ hJedisShardInfo.getPort());

					removeBadNode(hJedisShardInfo);

				}
			}

			// Bad nodes are retried in the same pass, so a node found down above may be restored
			// right away.
			if (badNodes != null && !badNodes.isEmpty()) {
				isAlive = false;
				for (NodeConfig badNode : badNodes) {
					isAlive = RedisAliveUtil.isAlive(badNode);
					if (isAlive) {

						badNodes.remove(badNode);

						logger.error("Redis server is aliving and start to working,the living node address is : "
								+ badNode.getIp()
								+ ":"
								+ badNode.getPort());

						recoveryBadNode(badNode);
					}
				}
			}
		} else {
			if(logger.isDebugEnabled()){
				logger.debug("pingAllDeadNodes...");
			}
			// Runs when no node is live: if any bad node answers, the whole set is rebuilt from
			// ZooKeeper rather than from memory.
			pingAllDeadNodes();
		}
	}

	private void pingAllDeadNodes() {

		if (badNodes != null && !badNodes.isEmpty()) {

			boolean isAlive = false;

			for (NodeConfig nCfg : badNodes) {

				isAlive = RedisAliveUtil.isAlive(nCfg);
				if (isAlive) {
					break;
				}
			}

			if (isAlive) {
				reInitialize();
			}
		}

	}

	/**
	 * 是否应该重新初始化 1：从zk中最新获取的正常节点主动设置出错的节点，使zk中保持节点与client保持连接的节点一致
	 * 2：当client中无可用的redis节点时，需要从zk中获取配置对client进行初始化
	 * 
	 */

	public synchronized void reInitialize(List<NodeConfig> znodes) {

		List<S> newShards = initShardInfo(znodes);

		TreeMap<Long, S> newNodes = initHashTarget(newShards);

		Map<String, JedisPool> newJedisPoolList = initJedisPool((List<HJedisShardInfo>) (List) newShards);

		// State is swapped only when every new structure is non-empty, so an empty list keeps the
		// old routing and its IP set. The pools go first, so a lookup that sees a new shard finds
		// its pool; pools of nodes that left are closed.
		if (!newShards.isEmpty() && !newNodes.isEmpty()
				&& !newJedisPoolList.isEmpty()) {

			clusterConfig.setNodes(znodes);
			Map<String, JedisPool> oldJedisPoolList = this.jedisPoolList;
			this.jedisPoolList = newJedisPoolList;
			this.shards = newShards;
			this.nodes = newNodes;
			for (String name : oldJedisPoolList.keySet()) {
				if (!newJedisPoolList.containsKey(name)) {
					oldJedisPoolList.get(name).destroy();
				}
			}

			logger.info("normal nodes: " + znodes.toString() + ".");
			loadIps(znodes);
		}

		logger.info("Reinitialized redis successfully");

	}

	private void loadIps(List<NodeConfig> nodeConfigs) {
		// nodeConfigs.size() is called before the null check, so a null list throws here.
		Set<String> tmpIps = new HashSet<String>(nodeConfigs.size());
		if (nodeConfigs != null && !nodeConfigs.isEmpty()) {
			for (NodeConfig ncfg : nodeConfigs) {
				tmpIps.add(ncfg.getIp() + ":" + ncfg.getPort());
			}
		}

		this.redisIps = tmpIps;

	}

	private HJedisShardInfo convert(NodeConfig nodeConfig) {

		return new HJedisShardInfo(
				nodeConfig.getWeight(), nodeConfig.getIp(),
				nodeConfig.getPort(), nodeConfig.getPwd(),
				clusterConfig.getExpireTime(), nodeConfig.getName());
	}

	/**
	 * Nodes are matched by name, but the early exit is by host:port, so an address not in redisIps
	 * is ignored.
	 */
	protected synchronized void removeBadNode(HJedisShardInfo badNode) {
		String address = badNode.getHost() + ":" + badNode.getPort();
		if(logger.isDebugEnabled()){
			logger.debug("removeBadNode,badnode-address:" + address);
		}
		if (!redisIps.contains(address)) {
			return;
		}

		List<NodeConfig> nowNodes = clusterConfig.getNodes();

		List<NodeConfig> tmpNodes = new ArrayList<NodeConfig>();

		for (NodeConfig nowNode : nowNodes) {
			if (!nowNode.getName().equals(badNode.getName())) {
				tmpNodes.add(nowNode);
			}
		}

		// When the last node drops out, routing is emptied on purpose; lookups then throw until
		// pingAllDeadNodes recovers a node.
		if (tmpNodes.isEmpty()) {

			clusterConfig.setNodes(new ArrayList<NodeConfig>(0));

			this.shards = new ArrayList<S>(0);
			this.nodes = new TreeMap<Long, S>();
			for (JedisPool pool : jedisPoolList.values()) {
				pool.destroy();
			}
			this.jedisPoolList = new HashMap<String, JedisPool>();

			logger.warn("all master node are down,so start a thread for watching");
		} else {
			reInitialize(tmpNodes);
		}

	}

	protected synchronized void recoveryBadNode(NodeConfig livingNode) {

		String address = livingNode.getIp() + ":" + livingNode.getPort();
		
		if(logger.isDebugEnabled()){
			logger.debug("recoveryBadNode,livingNode-address:" + address);
		}

		List<NodeConfig> nowNodes = clusterConfig.getNodes();

		// Appends to the live config list in place, which is then passed back in as the new node
		// list.
		nowNodes.add(livingNode);

		reInitialize(nowNodes);

	}

	protected List<S> initShardInfo(List<NodeConfig> nodeConfigs) {

		List<S> newShards = new ArrayList<S>();
		for (NodeConfig node : nodeConfigs) {
			HJedisShardInfo shardInfo = new HJedisShardInfo(node.getWeight(),
					node.getIp(), node.getPort(), node.getPwd(),
					clusterConfig.getExpireTime(), node.getName());
			newShards.add((S) shardInfo);
		}

		return newShards;
	}

	protected TreeMap<Long, S> initHashTarget(
			List<S> tmpShards) {

		TreeMap<Long, S> tmpNodes = new TreeMap<Long, S>();

		for (int i = 0; i != tmpShards.size(); ++i) {
			S shardInfo = tmpShards.get(i);
			// Each shard gets 160 ring points per weight unit: weight 2 gives 320 points, keyed by
			// hashing name + "*" + weight + n.
			for (int n = 0; n < 160 * shardInfo.getWeight(); n++) {
				tmpNodes.put(this.algo.hash(shardInfo.getName() + "*"
						+ shardInfo.getWeight() + n), shardInfo);
			}
		}

		return tmpNodes;
	}

	public Map<String, JedisPool> initJedisPool(List<HJedisShardInfo> shardInfos) {

		Map<String, JedisPool> tmpJedisPoolList = new HashMap<String, JedisPool>();

		for (HJedisShardInfo info : shardInfos) {
			// Pools are reused by node name, so a node that stays keeps its open pool across
			// rebuilds.
			if (jedisPoolList.containsKey(info.getName())) {
				tmpJedisPoolList.put(info.getName(),
						jedisPoolList.get(info.getName()));

			} else {
				JedisPoolConfig config = new JedisPoolConfig();
				// An empty password means none, as in the ping.
				JedisPool pool = new JedisPool(config, info.getHost(),
						info.getPort(), 100000, "".equals(info.getPassword()) ? null : info.getPassword());
				tmpJedisPoolList.put(info.getName(), pool);
			}
		}

		return tmpJedisPoolList;
	}

	public S getShardInfo(byte[] key) {
		if(logger.isDebugEnabled() && clusterConfig != null){
			logger.debug("normal nodes: " + clusterConfig.getNodes() + ".");
		}

		long hash = this.algo.hash(key);
		S ret = null;
		TreeMap<Long, S> nodes = this.nodes;
		List<S> shards = this.shards;
		// Without a ClusterConfig (a fixed shard list) keys route by the ring.
		if(clusterConfig != null && HashType.GENERAL_HASH.getIndex() == clusterConfig.getHashType().getIndex() && shards!= null && !shards.isEmpty() ){

			// Modulo routing: the hash is cut to int before the remainder, and abs keeps the index
			// non-negative; for example, -7 % 3 = -1 becomes 1.
			ret = shards.get( Math.abs((int) hash  % shards.size()));
			
		}else{

			if (nodes != null && !nodes.isEmpty() ) {
				ret = nodes.get(hash);
				if (ret == null) {
					// Consistent-hash lookup takes the first ring point at or after the hash and
					// wraps to the first key when none is greater.
					SortedMap<Long, S> tail = nodes.tailMap(hash);
					hash = tail.isEmpty() ? nodes.firstKey() : tail
							.firstKey();
					ret = nodes.get(hash);
				}
				// A shard taken out of the list leaves the ring too, so its keys move to the others;
				// the ring is rebuilt only from the current list.
				if (!shards.contains(ret)) {
					synchronized (this) {
						if (shards == this.shards) {
							this.nodes = initHashTarget(shards);
						}
					}
					return getShardInfo(key);
				}
			}
		}

		if (ret == null) {
			throw new ClientException(
					"there is no available redis shard for key:"
							+ new String(key));
		}

		return ret;
	}

	/**
	 * Drops the shard that owns the key and marks it false in the status map.
	 */
	public void deleteShardInfo(byte[] key) {
		S info = getShardInfo(key);
		shards.remove(info);
		shardsStatus.put(info, false);
	}

	public S getShardInfo(String key) {
		// GENERAL_HASH takes the modulo route directly on the string, with no key tag; with no
		// shard the byte[] lookup throws the no-shard error.
		List<S> shards = this.shards;
		if(clusterConfig != null && HashType.GENERAL_HASH.getIndex() == clusterConfig.getHashType().getIndex() && shards != null && !shards.isEmpty()){
		  return shards.get( Math.abs((int) this.algo.hash(key) % shards.size()));
		}else{
		  return getShardInfo(SafeEncoder.encode(getKeyTag(key)));
		}
	}

	public String getKeyTag(String key) {
		// Without a tagPattern (the cluster form never sets one) the whole key is used.
		if (tagPattern != null) {
			Matcher m = tagPattern.matcher(key);
			if (m.find())
				return m.group(1);
		}
		return key;
	}

	public ZkClient getWatcher() {
		return watcher;
	}

	public void setWatcher(ZkClient watcher) {
		this.watcher = watcher;
	}

}
