/*
 * Describes one Redis shard for the sharding layer: a weight, host, port, password and a time
 * value handed to ShardInfo, plus an optional name. The two shorter constructors use weight 1 and
 * leave the name null.
 */
package com.evrovan.bizsession.client.redis;

import com.evrovan.bizsession.util.ShardInfo;

import redis.clients.jedis.Jedis;

public class HJedisShardInfo extends ShardInfo<Jedis> {
    public static final int DEFAULT_WEIGHT = 1;
    private String name = null;
    
    public HJedisShardInfo(String host, int port, String password, int time) {
        super(DEFAULT_WEIGHT, host, port, password, time);
    }
    
    public HJedisShardInfo(int weight, String host, int port, String password, int time) {
        super(weight, host, port, password, time);
    }
    
    public HJedisShardInfo(int weight, String host, int port, String password, int time, String name) {
        super(weight, host, port, password, time);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

}
