package com.evrovan.bizsession;

/**
 * Groups the cache nodes that match one named cluster entry in the configuration.
 */
public interface CacheCluster {

    /**
     * 获取集群的名称信息,名称是配置文件中的集群匹配字符串
     * 
     * @return String
     */
    public String getName();

    /**
     * 获取集群中所有CacheNode
     * 
     * @return CacheNode[]
     */
    public CacheNode[] getAllNodes();

    /**
     * 获取集群中可用的CacheNode
     * 
     * @return CacheNode[]
     */
    public CacheNode[] getActiveNodes();

    /**
     * 根据集群name信息查找cachenode
     * 
     * @param name
     * @return CacheNode
     */
    public CacheNode getNodeByName(String name);

}
