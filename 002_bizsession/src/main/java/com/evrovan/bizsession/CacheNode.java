package com.evrovan.bizsession;

import com.evrovan.bizsession.config.NodeConfig;

/**
 * One cache node in a cluster, with its node configuration.
 */
public interface CacheNode {

    public NodeConfig getNodeConfig();

    /**
     * Takes no argument, so whatever it sets comes from the implementation itself.
     */
    public void setNodeConfig();

    /**
     * 获得当前节点对应的master node的hashcode
     * 
     * @return long
     */
    public long getMasterHashCode();

}
