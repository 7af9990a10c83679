/*
 * Gives the rest of the program one Redis access layer. Callers can read keys, page through sorted
 * sets and take simple expiring locks. init picks a backend from the shape of the server string
 * and builds it with a shared pool configuration; it must run before any other call. Each
 * operation borrows a client, runs one or two commands and returns the client in a finally block.
 * Most failures are logged and turned into a default result rather than thrown; isLocked is the
 * exception and rethrows as RhmqException.
 */
package com.melmeza.rhmq.redis;

import com.melmeza.rhmq.core.RhmqException;
import com.melmeza.rhmq.redis.client.IRedisClient;
import com.melmeza.rhmq.redis.client.JedisClient;
import com.melmeza.rhmq.redis.client.JedisClusterClient;
import com.melmeza.rhmq.redis.client.RhJedis;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import redis.clients.jedis.JedisPoolConfig;

public class RedisStorage {
	private static Logger log = Logger.getLogger(RedisStorage.class);
	/**
	 * Stays null until init runs; every client call goes through this backend.
	 */
	private IRedisClient redisClient = null;

	private String host = "";
	private int port = 6379;
	private int database = 0;
	private String password = "";

	public void init(String server, int db, String pwd) {
		// a comma separated list is either sentinels (with masterName=) or cluster nodes
		String[] servers = server.split(",");
		if (servers.length > 1) {
			// The marker is only recognised past index 0, so at least one address must come before
			// it; a list that starts with masterName= goes to the cluster branch.
			if (server.indexOf("masterName=") > 0) {
				redisClient = new JedisClient();
				JedisPoolConfig config = getConfig();
				redisClient.init(server, db, pwd, config);
			} else {
				redisClient = new JedisClusterClient();
				JedisPoolConfig config = getConfig();
				redisClient.init(server, db, pwd, config);
			}
		} else {
			// A single address, optionally host:port, gets a plain single-node pool.
			redisClient = new JedisClient();
			JedisPoolConfig config = getConfig();
			redisClient.init(server, db, pwd, config);
		}
	}

	/**
	 * Up to 200 connections, a 5000 ms wait to borrow one, at most 5 idle, validation at create,
	 * borrow, return and while idle, with eviction runs every 60 s.
	 */
	private JedisPoolConfig getConfig() {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(200);
		config.setMaxWaitMillis(5000);
		config.setMaxIdle(5);
		config.setTestOnBorrow(true);
		config.setTestOnCreate(true);
		config.setTestOnReturn(true);
		config.setTestWhileIdle(true);
		config.setTimeBetweenEvictionRunsMillis(60000);
		return config;
	}

	public void destory() {
		redisClient.destory();
	}

	/**
	 * Returns null instead of throwing when no connection can be had; callers then fail on their
	 * first command inside their own try and fall back to their default.
	 */
	public RhJedis getClient() {
		RhJedis jedis = null;
		try {
			jedis = redisClient.getClient();
		} catch (Exception e) {
			log.error("get client error", e);
		}
		return jedis;
	}

	public RhJedis getClient(int db) {
		RhJedis jedis = null;
		try {
			jedis = redisClient.getClient(db);
		} catch (Exception e) {
			log.error("get client error", e);
		}
		return jedis;
	}

	public void returnClient(RhJedis jedis) {
		try {
			redisClient.returnClient(jedis);
		} catch (Exception e) {
			log.error("get client error", e);
		}
	}

	public void returnBrokenResource(RhJedis jedis) {
		try {
			redisClient.returnBrokenResource(jedis);
		} catch (Exception e) {
			log.error("get client error", e);
		}
	}

	/**
	 * A failure returns the empty string, while a missing key returns whatever the client's get
	 * gives for it.
	 */
	public String get(String key) {
		String value = "";
		RhJedis jedis = null;
		try {
			jedis = getClient();
			value = jedis.get(key);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			return value;
		} finally {
			returnClient(jedis);
		}
		return value;
	}

	public Set<String> getZsetList(String key, String previous, long step, String operator) {
		return getZsetList(-1, key, previous, step, operator);
	}

	/**
	 * Pages a sorted set from highest score down, with step entries per page, relative to the
	 * member previous. With an empty previous the first page is 0..step-1, e.g. 0..9 for step 10.
	 * An unknown previous returns null, and so does any exception, including a null previous or
	 * operator.
	 */
	public Set<String> getZsetList(int db, String key, String previous, long step, String operator) {
		RhJedis jedis = null;
		long start = 0;
		long end = start + step - 1;
		Set<String> result = null;
		try {
			// a negative db means the client's default database
			if (0 > db) {
				jedis = getClient();
			} else {
				jedis = getClient(db);
			}
			// An unrecognised operator only logs a warning and leaves the first-page range in
			// place.
			if (previous.length() > 0) {
				Long rank = jedis.zrevrank(key, previous);
				if (null == rank) {
					log.error(" previous data not found! key:" + key + " pdata:" + previous);
					return result;
				} else if (operator.toLowerCase().equals("lt")) {
					// "lt" is the next page below previous: with rank 4 and step 10 the range is
					// 5..14.
					start = rank + 1;
					end = start + step - 1;
				} else if (operator.toLowerCase().equals("gt")) {
					// "gt" is the page above previous: with rank 4 and step 10, start is -6 and is
					// clamped to 0, giving 0..3.
					start = rank - step;
					end = rank - 1;
					if (start < 0)
						start = 0;
				} else {
					log.warn("not implements yet! operator:" + operator);
				}
			}
			result = jedis.zrevrange(key, start, end);
		} catch (Exception e) {
			log.error(e);
			return result;
		} finally {
			returnClient(jedis);
		}
		return result;
	}

	public boolean exists(String key) {
		boolean exists = false;
		RhJedis jedis = null;
		try {
			jedis = getClient();
			exists = jedis.exists(key);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			return exists;
		} finally {
			returnClient(jedis);
		}
		return exists;
	}

	public void del(String key) {
		RhJedis jedis = null;
		try {
			jedis = getClient();
			jedis.del(key);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			return;
		} finally {
			returnClient(jedis);
		}
	}

	/**
	 * True only when the key has a TTL of zero or more; a missing key, or a key without expiry
	 * that is deleted here, reads as unlocked.
	 */
	public boolean isLocked(String key) {
		long result = 0;
		RhJedis jedis = null;
		try {
			jedis = getClient();
			result = jedis.ttl(key);
			// a lock without expiry is treated as stale and removed
			if (-1 == result) {
				jedis.del(key);
			}
		} catch (Exception e) {
			log.error(e);
			throw new RhmqException(e);
		} finally {
			returnClient(jedis);
		}
		if (0 > result)
			return false;
		return true;
	}

	/**
	 * SETNX succeeds only for the first caller, so a false return means the key already exists.
	 * The expiry is set in a second command after the key is created.
	 */
	public boolean lock(String key, int expireTimeSeconds) {
		RhJedis jedis = null;
		try {
			jedis = getClient();
			Long i = jedis.setnx(key, "true");
			if (i != 1)
				return false;
			jedis.expire(key, expireTimeSeconds);
		} catch (Exception e) {
			log.error("============" + key);
			log.error(e);
			return false;
		} finally {
			returnClient(jedis);
		}
		return true;
	}

	public boolean setLockExpireTime(String key, int expireTimeSeconds) {
		RhJedis jedis = null;
		try {
			jedis = getClient();
			// EXPIRE answers 1 only when the key exists, so this reports whether the lock was
			// still held.
			Long result = jedis.expire(key, expireTimeSeconds);
			return 1 == result.longValue();
		} catch (Exception e) {
			log.error(e);
			return false;
		} finally {
			returnClient(jedis);
		}
	}

	public void unLock(String key) {
		RhJedis jedis = null;
		try {
			jedis = getClient();
			jedis.del(key);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return;
		} finally {
			returnClient(jedis);
		}
	}

	/**
	 * Writes 100 keys with a 60 s TTL and prints the elapsed ms. The unconditional throw sends
	 * control through the catch, which returns the connection as broken; the finally block then
	 * also runs returnClient.
	 */
	public void test() {
		RhJedis jedis = null;
		try {
			jedis = getClient();
			long start = System.currentTimeMillis();
			for (int i = 0; i < 100; i++) {
				String key = "key_" + i;
				String value = "value_" + i;
				jedis.set(key, value);
				jedis.expire(key, 60);
			}
			System.out.println("QTime:" + (System.currentTimeMillis() - start));
			throw new RuntimeException("test");
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			returnBrokenResource(jedis);
		} finally {
			returnClient(jedis);
		}
	}

	/**
	 * Loads log4j settings from ./conf/log4j.properties, printing a message if that fails, then
	 * runs test against localhost:6379, database 0, with no password.
	 */
	public static void main(String[] args) {
		Properties p = new Properties();
		try {
			File f = new File("./conf/log4j.properties");
			InputStream is = new FileInputStream(f);
			p.load(is);
			PropertyConfigurator.configure(p);
		} catch (IOException e) {
			System.out.println("init log4j ocule a error");
		}

		Set<String> clusters = new HashSet<String>();
		clusters.add("127.0.0.1:6379");
		clusters.add("127.0.0.1:7379");

		RedisStorage test = new RedisStorage();
		test.init("localhost:6379", 0, "");
		test.test();
	}

}
