/*
 * Serves pooled single-node connections. A single host[:port] builds a JedisPool; a
 * comma-separated list builds a JedisSentinelPool that follows the named master. The pool sits in
 * an AtomicReference, and re-initialising destroys the old pool before the new one is stored.
 * getClient borrows a connection, selects a database and wraps it in RhJedisImp. The return
 * methods unwrap it through getResource and hand it back to the same pool.
 */
package com.melmeza.rhmq.redis.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.util.Pool;

public class JedisClient implements IRedisClient {
	private static Logger log = Logger.getLogger(JedisClient.class);

	/**
	 * Null until init succeeds; every borrow and return uses whatever pool is current.
	 */
	private AtomicReference<Pool<Jedis>> jedisPool = new AtomicReference<>(null);

	private String host = "";
	private int port = 6379;
	private int database = 0;
	private String password = "";
	private static final int DEFAULT_TIMEOUT = 2000;
	private static final int DEFAULT_REDIRECTIONS = 5;

	@Override
	public void init(String server, int db, String pwd, JedisPoolConfig config) {
		String[] servers = server.split(",");
		if (servers.length > 1) {
			// Default master name, used when no masterName= entry is given. For
			// "masterName=m1,h1:26379,h2:26379" the master is m1 and the sentinels are {h1:26379,
			// h2:26379}.
			String master = "mymaster";
			Set<String> sentinels = new HashSet<String>();
			for (String serv : servers) {
				if (serv.startsWith("masterName=")) {
					master = serv.substring("masterName=".length());
				} else {
					sentinels.add(serv);
				}
			}
			// A list holding only masterName= entries logs an error and leaves any existing pool
			// in place.
			if (0 == sentinels.size()) {
				log.error("sentinels server can not be null, please check server:" + server);
				return;
			}
			initWithSentinels(sentinels, master, db, pwd, config);
		} else {
			initWithSingleton(server, db, pwd, config);
		}
	}

	private void initWithSingleton(String server, int db, String pwd, JedisPoolConfig config) {
		Pool<Jedis> instance = jedisPool.get();
		if (null != instance) {
			instance.destroy();
		}
		this.database = db;
		this.host = server;
		this.password = pwd;

		// "localhost:6380" gives host localhost and port 6380; a bare host keeps port 6379. A
		// non-numeric port makes Integer.valueOf throw NumberFormatException.
		if (1 < server.split(":").length) {
			String[] arr = server.split(":");
			this.host = arr[0];
			this.port = Integer.valueOf(arr[1]);
		}
		// A null or empty password builds the pool without auth; otherwise a 10000 ms timeout is
		// passed along with the password.
		if (null == password || 0 == password.length()) {
			JedisPool pool = new JedisPool(config, host, port);
			jedisPool.set(pool);
		} else {
			JedisPool pool = new JedisPool(config, host, port, 10000, password);
			jedisPool.set(pool);
		}
		log.info("==redis server singleton model connect ok=====:" + host + " db:" + database);
	}

	private void initWithSentinels(Set<String> sentinels, String masterName, int db, String pwd, JedisPoolConfig config) {
		Pool<Jedis> instance = jedisPool.get();
		if (null != instance) {
			instance.destroy();
		}
		this.database = db;
		// Only stored for the log line below.
		this.host = sentinels.toString();
		this.password = pwd;
		if (null == password || 0 == password.length()) {
			JedisSentinelPool pool = new JedisSentinelPool(masterName, sentinels, config);
			jedisPool.set(pool);
		} else {
			JedisSentinelPool pool = new JedisSentinelPool(masterName, sentinels, config, pwd);
			jedisPool.set(pool);
		}
		log.info("==redis server sentinels model connect ok=====:" + host + " masterName:" + masterName + " db:" + database);

	}

	@Override
	public void destory() {
		jedisPool.get().close();
		jedisPool.get().destroy();
	}

	@Override
	public RhJedis getClient() {
		// Selecting on every borrow matters because getClient(int) can return a connection to the
		// pool with a different database still selected.
		Jedis jedis = jedisPool.get().getResource();
		jedis.select(database);
		return new RhJedisImp(jedis);
	}

	@Override
	public RhJedis getClient(int db) {
		Jedis jedis = jedisPool.get().getResource();
		jedis.select(db);
		return new RhJedisImp(jedis);
	}

	@Override
	public void returnClient(RhJedis rhJedis) {
		try {
			Object jedis = rhJedis.getResource();
			if (null == jedis) {
				return;
			}
			// Only a single Jedis connection goes back to the pool; any other wrapped resource is
			// ignored.
			if (!(jedis instanceof Jedis)) {
				return;
			}
			jedisPool.get().returnResource((Jedis) jedis);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}

	@Override
	public void returnBrokenResource(RhJedis rhJedis) {
		// Unwrapping happens outside the try, unlike returnClient, so a null rhJedis throws to the
		// caller.
		Object jedis = rhJedis.getResource();
		if (null == jedis) {
			return;
		}
		if (!(jedis instanceof Jedis)) {
			return;
		}
		try {
			jedisPool.get().returnBrokenResource((Jedis) jedis);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}

	/**
	 * Only configures log4j from ./conf/log4j.properties.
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
	}
}
