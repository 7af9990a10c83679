/*
 * Runs AgentTest's queue job against two Redis layouts: a master watched by one sentinel, and a
 * three-node cluster built with redis-cli. Each test records the Redis processes it starts in
 * servers, and the @After hook stops them once the agents are down.
 */
package com.melmeza.rhmq.redis;

import com.melmeza.rhmq.AgentTest;
import com.melmeza.rhmq.api.RedisDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The queue job through a sentinel pool and through a Redis cluster. */
public class RedisTopologyTest extends AgentTest {
	private final List<RedisServer> servers = new ArrayList<RedisServer>();

	/**
	 * Each call gets a fresh random name, and the server string carries the whole topology.
	 */
	private RedisDataSource ds(String server) {
		RedisDataSource ds = new RedisDataSource();
		ds.setName("topology-" + UUID.randomUUID());
		ds.setServer(server);
		return ds;
	}

	@After
	public void stopServers() throws Exception {
		// Agents stop first, so none of them is still connected when its Redis process goes away.
		stopAgents();
		for (RedisServer server : servers) {
			server.stop();
		}
	}

	@Test
	public void queueThroughSentinel() throws Exception {
		servers.add(new RedisServer(16420));
		// The sentinel on 16421 watches the master on 16420, and the data source reaches the
		// master through it by the name mymaster.
		servers.add(RedisServer.sentinel(16421, 16420));
		queueJob(ds("127.0.0.1:16421,masterName=mymaster"));
	}

	@Test
	public void queueThroughCluster() throws Exception {
		String nodes = "";
		List<String> create = new ArrayList<String>();
		create.add("redis-cli");
		create.add("--cluster");
		create.add("create");
		for (int port = 16430; port < 16433; port++) {
			servers.add(new RedisServer(port, "--cluster-enabled", "yes", "--cluster-config-file", "nodes-" + port + ".conf"));
			create.add("127.0.0.1:" + port);
			nodes += (nodes.isEmpty() ? "" : ",") + "127.0.0.1:" + port;
		}
		create.add("--cluster-replicas");
		create.add("0");
		create.add("--cluster-yes");
		// Blocks until redis-cli finishes assigning slots.
		new ProcessBuilder(create).inheritIO().start().waitFor();
		for (RedisServer server : servers) {
			try (Jedis jedis = server.jedis()) {
				// Polls every node until it reports the cluster as ok, so the job never meets an
				// unassigned slot.
				while (!jedis.clusterInfo().contains("cluster_state:ok")) {
					Thread.sleep(100);
				}
			}
		}
		queueJob(ds(nodes));
	}
}
