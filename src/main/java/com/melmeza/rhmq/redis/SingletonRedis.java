/*
 * Holds one process-wide RedisStorage behind an eagerly created singleton. Every method delegates
 * to that storage, so init must run once before clients or sorted-set pages are requested.
 */
package com.melmeza.rhmq.redis;

import com.melmeza.rhmq.redis.client.RhJedis;

import java.util.Set;

public class SingletonRedis {
	/**
	 * Built when the class loads, so getInstance never returns null.
	 */
	private static SingletonRedis instance = new SingletonRedis();

	private RedisStorage storage = new RedisStorage();

	private SingletonRedis() {
	}

	public static SingletonRedis getInstance() {
		return instance;
	}

	public RhJedis getClient() {
		return storage.getClient();
	}

	public RhJedis getClient(int db) {
		return storage.getClient(db);
	}

	public void returnClient(RhJedis jedis) {
		storage.returnClient(jedis);
	}

	public void returnBrokenResource(RhJedis jedis) {
		storage.returnBrokenResource(jedis);
	}

	public Set<String> getZsetList(String key, String previous, long step, String operator) {
		return storage.getZsetList(key, previous, step, operator);
	}

	public Set<String> getZsetList(int db, String key, String previous, long step, String operator) {
		return storage.getZsetList(db, key, previous, step, operator);
	}

	/**
	 * Uses database 0.
	 */
	public void init(String redisServer, String password) {
		init(redisServer, 0, password);
	}

	public void init(String server, int db, String pwd) {
		storage.init(server, db, pwd);
	}

	/**
	 * Gives access to the same storage for operations not wrapped here, such as locks and get.
	 */
	public RedisStorage getStorage() {
		return storage;
	}

}
