/*
 * Mutable settings for one cache cluster: database index, hash type, expiry period, node count,
 * node list, ZooKeeper connect string and ping retry settings. The node list starts empty; addNode
 * and delNod edit it in place, while setNodes swaps in the caller's list.
 */
package com.evrovan.bizsession.config;

import com.evrovan.bizsession.enums.HashType;

import java.util.ArrayList;
import java.util.List;

public class ClusterConfig {
	private int dbIndex;
	private HashType hashType;
	private int expireTime; // 缓存周期
	private int nodeNum;

	private List<NodeConfig> nodes = new ArrayList<NodeConfig>();
	
	private String zookeepers;
	private int pingTimes;
	/**
	 * Given in seconds; the ping helper multiplies a positive value by 1000.
	 */
	private int pingInternal;
	
	
	
	public int getPingTimes() {
		return pingTimes;
	}

	public void setPingTimes(int pingTimes) {
		this.pingTimes = pingTimes;
	}

	public int getPingInternal() {
		return pingInternal;
	}

	public void setPingInternal(int pingInternal) {
		this.pingInternal = pingInternal;
	}

	public int getDbIndex() {
		return dbIndex;
	}

	public void setDbIndex(int dbIndex) {
		this.dbIndex = dbIndex;
	}

	public HashType getHashType() {
		return hashType;
	}

	public void setHashType(HashType hashType) {
		this.hashType = hashType;
	}

	public int getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(int expireTime) {
		this.expireTime = expireTime;
	}

	public List<NodeConfig> getNodes() {
		return nodes;
	}

	public void setNodes(List<NodeConfig> nodes) {
		this.nodes = nodes;
	}

	public int getNodeNum() {
		return nodeNum;
	}

	public void setNodeNum(int nodeNum) {
		this.nodeNum = nodeNum;
	}

	public String getZookeepers() {
		return zookeepers;
	}

	public void setZookeepers(String zookeepers) {
		this.zookeepers = zookeepers;
	}
	
	public void addNode(NodeConfig node){
		nodes.add(node);
	}
	
	/**
	 * Removes only the first node with this name; breaking right after the removal stops the
	 * for-each before its iterator throws ConcurrentModificationException.
	 */
	public void delNod(String nodeName){
		
		for(NodeConfig node : nodes){
			if(node.getName().equals(nodeName)){
				nodes.remove(node);
				break;
			}
		}
	}
	
}
