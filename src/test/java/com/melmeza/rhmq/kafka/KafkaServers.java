/*
 * Runs an in-process ZooKeeper and one Kafka broker for tests: start comes first, createTopics
 * needs the running broker, and stop closes the broker before ZooKeeper. Both servers live in
 * static fields, so one pair serves the whole JVM.
 */
package com.melmeza.rhmq.kafka;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/** A real ZooKeeper and a real Kafka 1.1.1 broker in the test JVM, on loopback ports of their own. */
public class KafkaServers {
	public static final String ZOOKEEPER = "127.0.0.1:12181";
	public static final String BROKER = "127.0.0.1:19092";
	private static ServerCnxnFactory zookeeper;
	private static KafkaServerStartable broker;

	public static void start() throws Exception {
		File zkDir = Files.createTempDirectory("zookeeper").toFile();
		// Fixed loopback port matching ZOOKEEPER, with at most 100 connections per client address.
		zookeeper = NIOServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 12181), 100);
		// One temp folder holds snapshots and transaction logs; 2000 is the tick time in
		// milliseconds.
		zookeeper.startup(new ZooKeeperServer(zkDir, zkDir, 2000));

		Properties props = new Properties();
		props.put("broker.id", "0");
		props.put("listeners", "PLAINTEXT://" + BROKER);
		props.put("log.dirs", Files.createTempDirectory("kafka").toString());
		props.put("zookeeper.connect", ZOOKEEPER);
		// A single broker cannot meet the default offsets-topic replication factor of 3, so it is
		// lowered to 1.
		props.put("offsets.topic.replication.factor", "1");
		props.put("offsets.topic.num.partitions", "1");
		// A new consumer group gets its partitions at once instead of after a delay, shortening
		// each test's warm-up.
		props.put("group.initial.rebalance.delay.ms", "0");
		broker = new KafkaServerStartable(KafkaConfig.fromProps(props));
		broker.startup();
	}

	/** the queue and callback topics of a data source name, made before anyone subscribes */
	public static void createTopics(String name) throws Exception {
		Properties props = new Properties();
		props.put("bootstrap.servers", BROKER);
		try (AdminClient admin = AdminClient.create(props)) {
			List<NewTopic> topics = new ArrayList<NewTopic>();
			// One partition and replication factor 1 each, the most a single broker allows.
			topics.add(new NewTopic("order-queue-" + name, 1, (short) 1));
			topics.add(new NewTopic("order-callback-" + name, 1, (short) 1));
			// Blocks until both topics exist and rethrows any creation failure, e.g. a topic that
			// already exists.
			admin.createTopics(topics).all().get();
		}
	}

	public static void stop() {
		// awaitShutdown lets the broker finish stopping while ZooKeeper is still up.
		broker.shutdown();
		broker.awaitShutdown();
		zookeeper.shutdown();
	}
}
