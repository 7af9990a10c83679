/*
 * Runs the Redis transport through AgentTest's shared scenarios: queue delivery, priority order
 * with deleted items, dropping a push whose key is in flight, broadcast, and resending after an
 * outage. One Redis process on port 16400 serves the whole class, and each test instance uses its
 * own random queue name. The ready override holds broadcast tests back until every consumer has
 * subscribed.
 */
package com.melmeza.rhmq.redis;

import static org.junit.Assert.assertEquals;

import com.melmeza.rhmq.AgentTest;
import com.melmeza.rhmq.Recorder;
import com.melmeza.rhmq.api.ProducerData;
import com.melmeza.rhmq.api.RecoverableProducerAgent;
import com.melmeza.rhmq.api.RedisDataSource;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.TaskDataSource;

import java.util.Arrays;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisTransportTest extends AgentTest {
	/**
	 * Static so that one server is started before and stopped after all tests in the class.
	 */
	private static RedisServer redis;
	private final String name = "redis-" + UUID.randomUUID();

	@BeforeClass
	public static void startRedis() throws Exception {
		redis = new RedisServer(16400);
	}

	@AfterClass
	public static void stopRedis() throws Exception {
		redis.stop();
	}

	private RedisDataSource ds(boolean broadcast) {
		RedisDataSource ds = new RedisDataSource();
		ds.setName(name);
		ds.setServer("127.0.0.1:" + redis.port);
		ds.setBroadcastModel(broadcast);
		return ds;
	}

	/** pub/sub drops what is published before the consumers subscribe */
	@Override
	protected void ready(TaskDataSource ds, SimpleProducerAgent producer, Recorder... recorders) throws Exception {
		// Compares the channel's subscriber count, which Jedis returns as a string, with the
		// number of recorders, for example "3" for three consumers. Queue-model sources skip the
		// loop at once.
		String channel = RedisBroadcastProducer.CHANNEL_PREFIX + name;
		try (Jedis jedis = redis.jedis()) {
			while (ds.isBroadcastModel() && !("" + recorders.length).equals(jedis.pubsubNumSub(channel).get(channel))) {
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void queueDeliversAndPushAndWaitReturns() throws Exception {
		queueJob(ds(false));
	}

	@Test
	public void highPriorityIsTakenFirstAndDeletedItemsAreSkipped() throws Exception {
		SimpleProducerAgent producer = producer(ds(false), 60);
		producer.push("default 1");
		producer.push("gone", "deleted");
		producer.push("default 2");
		producer.push("urgent", SimpleProducerAgent.PRIORITY.PRIORITY_HIGH);
		try (Jedis jedis = redis.jedis()) {
			// Removing the item's key leaves its id in the queue, so the consumer must skip it.
			// The high-priority push is still taken before the two default items.
			jedis.del("order.queue." + name + ".item.gone");
		}
		Recorder recorder = consumer(ds(false), 1);
		assertEquals(Arrays.asList("urgent", "default 1", "default 2"), recorder.await(4, 8000));
	}

	@Test
	public void pushWhosePkIsInFlightIsDropped() throws Exception {
		lockJob(ds(false));
	}

	@Test
	public void broadcastReachesEveryConsumer() throws Exception {
		broadcastJob(ds(true), ds(true), ds(true));
	}

	@Test
	public void recoverableProducerResendsOnceRedisIsBack() throws Exception {
		Recorder recorder = consumer(ds(false), 1);
		RecoverableProducerAgent producer = new RecoverableProducerAgent();
		producer.start(ds(false), 60);
		try {
			// The push happens while Redis is down, so the recoverable producer must hold it and
			// send it after the restart for the consumer to receive it.
			redis.stop();
			ProducerData data = new ProducerData();
			data.setData("kept while down");
			producer.push(data);
			redis.start();
			assertEquals(Arrays.asList("kept while down"), recorder.await(1, 15000));
		} finally {
			producer.stop();
		}
	}
}
