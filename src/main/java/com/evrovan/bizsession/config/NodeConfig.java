/*
 * Plain mutable holder with one getter and setter per field and no validation. Unset fields stay
 * null or 0, and an unset weight of 0 differs from the weight of 1 used by the shorter
 * constructors of HJedisShardInfo.
 */
package com.evrovan.bizsession.config;

/**
 * One Redis node's settings, as registered in ZooKeeper: its name, address, password and weight.
 */
public class NodeConfig {
	private String name;
	private String ip;
	private int port;
	private String pwd;
	private int weight;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
}
