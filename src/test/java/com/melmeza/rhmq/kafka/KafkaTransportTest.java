/*
 * Parameterized over the two Kafka client types, runs the shared queue, lock and broadcast jobs
 * against the in-process servers, plus a check that expired and malformed records are skipped.
 * Servers start once per class; each test instance gets a random name, its own topics, and data
 * sources from ds. ready is overridden because consumers only see records pushed after they join.
 */
package com.melmeza.rhmq.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmeza.rhmq.AgentTest;
import com.melmeza.rhmq.Recorder;
import com.melmeza.rhmq.api.KafkaDataSource;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.TimeoutException;
import com.melmeza.rhmq.core.locker.ZkLocker;

import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/** The Kafka jobs, through the new client API ("kafka") and the old Scala API ("kafkaForJdk6"). */
@RunWith(Parameterized.class)
public class KafkaTransportTest extends AgentTest {
	private final String type;
	/**
	 * Random per instance, so each test has its own topics and consumer group and never sees
	 * another's records.
	 */
	private final String name = "kafka-" + UUID.randomUUID();

	@Parameterized.Parameters(name = "{0}")
	public static Iterable<String> types() {
		return Arrays.asList("kafka", "kafkaForJdk6");
	}

	public KafkaTransportTest(String type) {
		this.type = type;
	}

	@BeforeClass
	public static void startServers() throws Exception {
		KafkaServers.start();
	}

	@AfterClass
	public static void stopServers() {
		KafkaServers.stop();
	}

	@Before
	public void createTopics() throws Exception {
		// Topics exist before any agent subscribes.
		KafkaServers.createTopics(name);
	}

	private KafkaDataSource ds(boolean broadcast) {
		KafkaDataSource ds = new KafkaDataSource();
		ds.setType(type);
		ds.setName(name);
		ds.setServer(KafkaServers.BROKER);
		ds.setZkConnIp(KafkaServers.ZOOKEEPER);
		ds.setZkSeesionTimeOutMillies(30000);
		ds.setConsumerGroupName("group-" + name);
		ds.setBroadcastModel(broadcast);
		return ds;
	}

	/** the consumers join at the newest offset: warm up until each of them takes what is pushed */
	@Override
	protected void ready(TaskDataSource ds, SimpleProducerAgent producer, Recorder... recorders) throws Exception {
		// Up to 60 rounds with a 2-second pushAndWait each, about two minutes at worst; a round
		// that times out simply retries.
		for (int i = 0; i < 60; i++) {
			try {
				producer.pushAndWait("warm-up " + i, 2000);
			} catch (TimeoutException e) {
				continue;
			}
			boolean all = true;
			for (Recorder recorder : recorders) {
				// Stops once every recorder has at least one warm-up item; with two broadcast
				// recorders both need one.
				all &= !recorder.got.isEmpty();
			}
			if (all) {
				break;
			}
		}
		// The pause lets stray warm-up items land before the lists are cleared, so each job sees
		// only its own data.
		Thread.sleep(1000);
		for (Recorder recorder : recorders) {
			recorder.got.clear();
		}
	}

	@Override
	protected void assertHeld(TaskDataSource ds) {
		// The lock path joins the consumer group name with pk "same", the pk lockJob pushes.
		assertTrue(new ZkLocker((KafkaDataSource) ds).isLocked("/order-processing-group-" + name + "-keyItem.same"));
	}

	@Test
	public void queueDeliversAndPushAndWaitReturns() throws Exception {
		queueJob(ds(false));
	}

	@Test
	public void pushWhosePkIsInFlightIsDropped() throws Exception {
		lockJob(ds(false));
	}

	@Test
	public void broadcastReachesEveryConsumer() throws Exception {
		// Three sources share one name and group; broadcast makes both consumers get both items.
		broadcastJob(ds(true), ds(true), ds(true));
	}

	@Test
	public void expiredAndMalformedRecordsAreSkipped() throws Exception {
		Recorder recorder = consumer(ds(false), 1);
		SimpleProducerAgent producer = producer(ds(false), 60);
		ready(ds(false), producer, recorder);
		// With 0 available seconds the item has already expired by the time the consumer reads it.
		producer(ds(false), 0).push("expired");
		Properties props = new Properties();
		props.put("bootstrap.servers", KafkaServers.BROKER);
		props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		try (KafkaProducer<String, String> raw = new KafkaProducer<String, String>(props)) {
			// Writes a non-JSON record straight to the queue topic, bypassing the producer agent.
			raw.send(new ProducerRecord<String, String>("order-queue-" + name, "keyItem.raw", "not json")).get();
		}
		producer.push("fresh");
		// Asking for two items waits the full 5 seconds; only "fresh" must arrive, showing both
		// earlier records were skipped.
		assertEquals(Arrays.asList("fresh"), recorder.await(2, 5000));
	}
}
