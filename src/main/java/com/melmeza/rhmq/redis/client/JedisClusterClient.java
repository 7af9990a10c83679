/*
 * Connects to a Redis Cluster through one shared JedisCluster. init acts only on comma-separated
 * lists: masterName= entries are dropped and every other entry becomes a seed node. A single
 * address leaves the cluster unset. getClient wraps that shared instance and ignores the database,
 * and both return methods do nothing. No connection is borrowed per client, because JedisCluster
 * keeps its own per-node pools built from the given config.
 */
package com.melmeza.rhmq.redis.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisClusterClient implements IRedisClient {
	private static Logger log = Logger.getLogger(JedisClusterClient.class);

	/**
	 * Null until init gets a multi-entry list; shared by every client handed out.
	 */
	private JedisCluster jc = null;

	private String host = "";
	private int port = 6379;
	private int database = 0;
	private String password = "";
	private static final int DEFAULT_TIMEOUT = 2000;
	private static final int DEFAULT_REDIRECTIONS = 5;

	@Override
	public void init(String server, int db, String pwd, JedisPoolConfig config) {
		String[] servers = server.split(",");
		// A single address falls through and leaves jc null.
		if (servers.length > 1) {
			String master = "mymaster";
			Set<String> serversArray = new HashSet<String>();
			for (String serv : servers) {
				if (serv.startsWith("masterName=")) {
					master = serv.substring("masterName=".length());
				} else {
					serversArray.add(serv);
				}
			}
			// Entries that were all masterName= ones leave no seed node, so init stops here.
			if (0 == serversArray.size()) {
				log.error("sentinels server can not be null, please check server:" + server);
				return;
			}
			initWithClusters(serversArray, db, pwd, config);
		}
	}

	private void initWithClusters(Set<String> clusters, int db, String pwd, JedisPoolConfig config) {
		Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();
		for (String server : clusters) {
			// "h:7000" becomes node h:7000; a bare "h" uses the default port 6379.
			if (1 < server.split(":").length) {
				String[] arr = server.split(":");
				String host = arr[0];
				int port = Integer.valueOf(arr[1]);
				jedisClusterNodes.add(new HostAndPort(host, port));
			} else {
				jedisClusterNodes.add(new HostAndPort(server, this.port));
			}

		}
		// Connection and socket timeouts are both 2000 ms, MOVED/ASK redirects are followed up to
		// 5 times, and the pool config applies to each node's pool.
		this.jc = new JedisCluster(jedisClusterNodes, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, DEFAULT_REDIRECTIONS, config);
		// The map of discovered nodes is printed to stdout.
		Map<String, JedisPool> map = jc.getClusterNodes();
		System.out.println(map);
	}

	@Override
	public void destory() {
		try {
			jc.close();
		} catch (IOException e) {
			log.error("destory error", e);
		}
	}

	@Override
	public RhJedisClusterImp getClient() {
		return new RhJedisClusterImp(jc);
	}

	@Override
	public RhJedisClusterImp getClient(int db) {
		// Redis Cluster only serves database 0, so db is not used.
		return new RhJedisClusterImp(jc);
	}

	@Override
	public void returnClient(RhJedis jedis) {
		// nothing

	}

	@Override
	public void returnBrokenResource(RhJedis jedis) {
		// nothing
	}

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

		// Uses settings like RedisStorage's but with a maximum of 100 connections and no test on
		// create, then writes two keys through four local seed nodes.
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(100);
		config.setMaxWaitMillis(5000);
		config.setMaxIdle(5);
		config.setTestOnBorrow(true);
		config.setTestOnReturn(true);
		config.setTestWhileIdle(true);
		config.setTimeBetweenEvictionRunsMillis(60000);

		String server = "localhost:6379,localhost:7379,localhost:8379,localhost:9379";

		JedisClusterClient test = new JedisClusterClient();
		test.init(server, 0, "", config);
		RhJedis client = test.getClient();
		client.set("testkey1", "testvalue1");
		client.set("testkey2", "testvalue2");
		test.returnClient(client);

	}

}
