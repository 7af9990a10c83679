/*
 * Adapts a Jedis to RhJedis; getResource returns the wrapped instance rather than this adapter.
 */
package com.melmeza.rhmq.redis.client;

import redis.clients.jedis.Jedis;

/**
 * 单机/哨兵模式的客户端，与被包装的Jedis共用同一个连接
 */
public class RhJedisImp extends Jedis implements RhJedis {

	private Jedis jedis;

	public RhJedisImp(Jedis jedis) {
		this.jedis = jedis;
		this.client = jedis.getClient();
	}

	@Override
	public Object getResource() {
		return jedis;
	}
}
