/*
 * Contract for a Redis backend: init with pool settings, borrow clients per database, return them,
 * and shut down.
 */
package com.melmeza.rhmq.redis.client;

import redis.clients.jedis.JedisPoolConfig;

public interface IRedisClient {
	void init(String server, int db, String pwd, JedisPoolConfig config);

	void destory();

	RhJedis getClient();

	RhJedis getClient(int db);

	void returnClient(RhJedis jedis);

	void returnBrokenResource(RhJedis jedis);

}
