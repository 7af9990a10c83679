/*
 * Exercises the memory transport through real agents: every push form, pushAndWait success,
 * failure and timeout, expiry, the processing lock and broadcast. Each instance uses a random
 * queue name, and ds builds sources on it with optional broadcast and consumer name; the base
 * ready hook, which waits for nothing, is enough here.
 */
package com.melmeza.rhmq.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmeza.rhmq.AgentTest;
import com.melmeza.rhmq.Recorder;
import com.melmeza.rhmq.Utils;
import com.melmeza.rhmq.api.ProducerData;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.TimeoutException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;

public class MemoryTransportTest extends AgentTest {
	private final String name = "mem-" + UUID.randomUUID();

	private TaskDataSource ds(boolean broadcast, String consumerName) {
		TaskDataSource ds = new TaskDataSource();
		ds.setType("memory");
		ds.setName(name);
		ds.setBroadcastModel(broadcast);
		ds.setConsumerName(consumerName);
		return ds;
	}

	@Test
	public void everyFormOfPushReachesTheExecuter() throws Exception {
		Recorder recorder = consumer(ds(false, null), 2);
		SimpleProducerAgent producer = producer(ds(false, null), 60);
		producer.push("plain");
		producer.push("pk-1", "with pk");
		producer.push("pk-2", "with priority", SimpleProducerAgent.PRIORITY.PRIORITY_HIGH);
		ProducerData data = new ProducerData();
		data.setData("producer data");
		// With no pk set, push returns the MD5 of the data as the pk.
		assertEquals(Utils.MD5("producer data"), producer.push(data));
		ProducerData first = new ProducerData();
		first.setData("list 1");
		ProducerData second = new ProducerData();
		second.setData("list 2");
		producer.push(Arrays.asList(first, second));

		// Compared as sets because two workers may finish in any order.
		assertEquals(new HashSet<String>(Arrays.asList("plain", "with pk", "with priority", "producer data", "list 1", "list 2")),
				new HashSet<String>(recorder.await(6, 5000)));
	}

	@Test
	public void pushAndWaitReturnsTheConsumersResult() throws Exception {
		consumer(ds(false, null), 1);
		SimpleProducerAgent producer = producer(ds(false, null), 60);

		RhmqResult ok = producer.pushAndWait("fine", 5000);
		assertEquals(RhmqResult.EXECUTE_STATE.SUCCESSFUL, ok.getExecuteState());
		// The result carries the original item, so its payload can be checked.
		assertEquals("fine", ok.getData().getData());

		RhmqResult failed = producer.pushAndWait("fail me", 5000);
		assertEquals(RhmqResult.EXECUTE_STATE.FAILED, failed.getExecuteState());
		// Recorder throws for data starting with "fail", which comes back as FAILED with an error
		// text starting "execute failed".
		assertTrue(failed.getError().startsWith("execute failed"));
	}

	@Test(expected = TimeoutException.class)
	public void pushAndWaitTimesOutWithoutConsumer() {
		SimpleProducerAgent producer = producer(ds(false, null), 60);
		// No consumer listens on this name, so after 1500 ms pushAndWait throws TimeoutException.
		producer.pushAndWait("nobody listens", 1500);
	}

	@Test
	public void expiredItemIsSkipped() throws Exception {
		// With 0 available seconds pushed items expire at once; the 20 ms sleep makes sure that
		// moment has passed before a consumer starts.
		SimpleProducerAgent stale = producer(ds(false, null), 0);
		stale.push("expired");
		Thread.sleep(20);
		Recorder recorder = consumer(ds(false, null), 1);
		SimpleProducerAgent producer = producer(ds(false, null), 60);
		producer.push("fresh");
		// Waiting for two items runs the full 1500 ms, so a late "expired" would still be caught.
		assertEquals(Arrays.asList("fresh"), recorder.await(2, 1500));
	}

	@Test
	public void pushWhosePkIsInFlightIsDropped() throws Exception {
		lockJob(ds(false, null));
	}

	@Test
	public void broadcastReachesEveryConsumer() throws Exception {
		// Consumers named one and two each get a copy; the producer's source needs no consumer
		// name.
		broadcastJob(ds(true, "one"), ds(true, "two"), ds(true, null));
	}
}
