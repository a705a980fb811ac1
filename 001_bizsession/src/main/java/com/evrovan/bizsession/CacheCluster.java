package com.evrovan.bizsession;

/**
 * CacheCluster 是 cache 方案中的逻辑集群。 <br>
 * CacheCluster 包含唯一的名字，集群中包含多个分区 Node。
 */
@SuppressWarnings("rawtypes")
public interface CacheCluster {

	/****************************************** 基本信息 **********************************************/
	/**
	 * 返回集群名称
	 */
	public String getName();

	/****************************************** 节点操作 **********************************************/

	/**
	 * 返回集群中所有的节点。
	 */
	public CacheNode[] getAllNodes();

	/**
	 * 返回集群的可用节点列表。
	 */
	public CacheNode[] getActivityNodes();

	/**
	 * 根据节点名称返回集群中的节点。
	 */
	public CacheNode getNodeByName(String name);

}
