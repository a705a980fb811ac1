/*
 * Builds the list of normal-status cache nodes from the znodes under /bizsession, and reads the
 * stored node count. Each call opens its own ZooKeeper connection and closes it in finally,
 * sharing no client state.
 */
package com.evrovan.bizsession.zookeeper;

import com.evrovan.bizsession.config.NodeConfig;
import com.evrovan.bizsession.enums.NodeStatus;

import java.util.ArrayList;
import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;

public class ZookeeperClient {

	private static final Logger log = Logger.getLogger(ZookeeperClient.class);
	
	public static List<NodeConfig> getNormalNode(String serverList){
		ZkClient zkClient = new ZkClient(serverList);
		List<NodeConfig> normalNodes = new ArrayList<NodeConfig>();
		try {
			// Only children with the node- prefix are nodes; other entries, such as
			// cache-back-node, are skipped.
			List<String> clusterNodes = zkClient.getChildren("/bizsession");
			String backNodeName = null;
			if(zkClient.exists("/bizsession/cache-back-node")){
				backNodeName = zkClient.readData("/bizsession/cache-back-node");
			}
			for(String nodeName :clusterNodes){
				if(!nodeName.startsWith("node-")){
					continue;
				}
				NodeConfig node = new NodeConfig();
				String host = zkClient.readData("/bizsession/"+nodeName+"/node-ip");
				// Port, weight and status are unboxed to int, so a missing or non-integer value
				// throws and ends the loop.
				int port = zkClient.readData("/bizsession/"+nodeName+"/node-port");
				int weight = zkClient.readData("/bizsession/"+nodeName+"/node-weight");
				String password = zkClient.readData("/bizsession/"+nodeName+"/node-password");
				int status = zkClient.readData("/bizsession/"+nodeName+"/node-status");
				node.setIp(host);
				node.setName(nodeName);
				node.setPort(port);
				node.setPwd(password);
				node.setWeight(weight);
				// the backup node is never returned as a normal node
				if(null!=backNodeName && nodeName.equals(backNodeName)){
					continue;
				}
				if(NodeStatus.NORMAL.getId() == status){
					normalNodes.add(node);
				}
			}
		} catch (Exception e) {
			// Any failure returns whatever nodes were added before it, possibly an empty list.
			log.error("Get normal nodes errors  ");
		}finally{
			zkClient.close();
		}
		return normalNodes;
	}
	
	public static int getNodeNum(String serverList){
		ZkClient zkClient = new ZkClient(serverList);
		try {
			if(zkClient.exists("/bizsession/cache-node-num")){
				return zkClient.readData("/bizsession/cache-node-num");
			}
			// -1 signals that no count has been stored; read errors are not caught here and reach
			// the caller.
			return -1;
		} finally {
			zkClient.close();
		}
	}
}
