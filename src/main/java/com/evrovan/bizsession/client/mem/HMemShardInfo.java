/*
 * Describes one memcached shard: ShardInfo carries weight, host, port, password and expire, and
 * this subclass adds a name plus compression settings. HShardedMem uses getName() as the
 * SockIOPool and MemCachedClient instance name, so the name links a shard to its connection pool.
 */
package com.evrovan.bizsession.client.mem;

import com.whalin.MemCached.MemCachedClient;
import com.evrovan.bizsession.util.ShardInfo;

@SuppressWarnings("rawtypes")
public class HMemShardInfo extends ShardInfo<MemCachedClient> {

	private String name = null;
	private boolean compressedEnable = false;
	private int compressedThreshhold = 0;
	
	public HMemShardInfo() {
		
	}
	
	public HMemShardInfo(String name, boolean compressedEnable, int compressedThreshhold) {
		this.name = name;
		this.compressedEnable = compressedEnable;
		this.compressedThreshhold = compressedThreshhold;
	}
	
	/**
	 * Argument order differs from the super call: expire comes first here but last in ShardInfo's
	 * constructor.
	 */
	public HMemShardInfo(int expire, String host, int port, String password, int weight, String name, boolean compressedEnable, int compressedThreshhold) {
		super(weight, host, port, password, expire);
		this.name = name;
		this.compressedEnable = compressedEnable;
		this.compressedThreshhold = compressedThreshhold;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
}
