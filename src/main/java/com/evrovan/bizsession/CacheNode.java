package com.evrovan.bizsession;

import com.evrovan.bizsession.config.NodeConfig;

/**
 * 分区节点。<br>
 * 是集群的某个分区，包含了 master, backup, slave 的连接。
 */
public interface CacheNode {

	/***************************************** 基本信息 *************************************************/
	/**
	 * 返回该分区结点的名称。
	 */
	public String getName();

	public NodeConfig getNodeConfig();

	/**
	 * Takes no argument, so whatever it sets comes from the implementation itself.
	 */
	public void setNodeConfig();

	/**
	 * 返回当前可用的 Master 连接。
	 */
	public SessionClient getMaster();

	/**
	 * 返回当前可用的 Backup 连接。
	 */
	public SessionClient getBackup();

	/**
	 * 返回当前可用的 Slave 连接。
	 */
	public SessionClient getSlave();

	/**
	 * 返回特定的 Backup 连接。<br>
	 */
	public SessionClient getBackup(String name);

	/**
	 * 返回特定的 Slave 连接。<br>
	 */
	public SessionClient getSlave(String name);

	/**
	 * 返回 Node 中所有的 Backup 连接。<br>
	 */
	public SessionClient[] getBackups();

	/**
	 * 返回 Node 中所有的 Slave 连接。<br>
	 */
	public SessionClient[] getSlaves();

	/**
	 * 返回 master 的 hashCode()。<br>
	 * 
	 * @return 计算出的 hashCode
	 */
	public long getMasterHashCode();

}
