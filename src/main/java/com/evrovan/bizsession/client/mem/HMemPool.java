/*
 * Wraps an HShardedMem and hands out the MemCachedClient for a key; shardedMem is static, so each
 * new pool replaces the one every instance uses.
 */
package com.evrovan.bizsession.client.mem;

import com.whalin.MemCached.MemCachedClient;

import java.util.List;

public class HMemPool {

    private static HShardedMem shardedMem = null;
    
    public HMemPool(List<HMemShardInfo> shards) {
        shardedMem = new HShardedMem(shards);
    }
    
    public MemCachedClient getObject(String key) {
        return shardedMem.getShard(key);
    }
    
    public MemCachedClient getObject(byte[] key) {
        return shardedMem.getShard(key);
    }
    
}
