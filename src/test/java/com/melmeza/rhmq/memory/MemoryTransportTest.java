package com.melmeza.rhmq.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmeza.rhmq.Recorder;
import com.melmeza.rhmq.Utils;
import com.melmeza.rhmq.api.ProducerData;
import com.melmeza.rhmq.api.SimpleConsumerAgent;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.TimeoutException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

public class MemoryTransportTest {
	private final List<SimpleConsumerAgent> consumers = new ArrayList<SimpleConsumerAgent>();
	private final String name = "mem-" + UUID.randomUUID();

	private TaskDataSource ds(boolean broadcast, String consumerName) {
		TaskDataSource ds = new TaskDataSource();
		ds.setType("memory");
		ds.setName(name);
		ds.setBroadcastModel(broadcast);
		ds.setConsumerName(consumerName);
		return ds;
	}

	private Recorder consumer(TaskDataSource ds, int workers) {
		Recorder recorder = new Recorder();
		SimpleConsumerAgent agent = new SimpleConsumerAgent(recorder);
		agent.start(workers, ds);
		consumers.add(agent);
		return recorder;
	}

	@After
	public void stopConsumers() {
		for (SimpleConsumerAgent agent : consumers) {
			agent.stop();
		}
	}

	@Test
	public void everyFormOfPushReachesTheExecuter() throws Exception {
		Recorder recorder = consumer(ds(false, null), 2);
		SimpleProducerAgent producer = new SimpleProducerAgent();
		producer.start(ds(false, null), 60);
		producer.push("plain");
		producer.push("pk-1", "with pk");
		producer.push("pk-2", "with priority", SimpleProducerAgent.PRIORITY.PRIORITY_HIGH);
		ProducerData data = new ProducerData();
		data.setData("producer data");
		assertEquals(Utils.MD5("producer data"), producer.push(data));
		ProducerData first = new ProducerData();
		first.setData("list 1");
		ProducerData second = new ProducerData();
		second.setData("list 2");
		producer.push(Arrays.asList(first, second));

		assertEquals(new HashSet<String>(Arrays.asList("plain", "with pk", "with priority", "producer data", "list 1", "list 2")),
				new HashSet<String>(recorder.await(6, 5000)));
		producer.stop();
	}

	@Test
	public void pushAndWaitReturnsTheConsumersResult() throws Exception {
		consumer(ds(false, null), 1);
		SimpleProducerAgent producer = new SimpleProducerAgent();
		producer.start(ds(false, null), 60);

		RhmqResult ok = producer.pushAndWait("fine", 5000);
		assertEquals(RhmqResult.EXECUTE_STATE.SUCCESSFUL, ok.getExecuteState());
		assertEquals("fine", ok.getData().getData());

		RhmqResult failed = producer.pushAndWait("fail me", 5000);
		assertEquals(RhmqResult.EXECUTE_STATE.FAILED, failed.getExecuteState());
		assertTrue(failed.getError().startsWith("execute failed"));
	}

	@Test(expected = TimeoutException.class)
	public void pushAndWaitTimesOutWithoutConsumer() {
		SimpleProducerAgent producer = new SimpleProducerAgent();
		producer.start(ds(false, null), 60);
		producer.pushAndWait("nobody listens", 1500);
	}

	@Test
	public void expiredItemIsSkipped() throws Exception {
		SimpleProducerAgent stale = new SimpleProducerAgent();
		stale.start(ds(false, null), 0);
		stale.push("expired");
		Thread.sleep(20);
		Recorder recorder = consumer(ds(false, null), 1);
		SimpleProducerAgent producer = new SimpleProducerAgent();
		producer.start(ds(false, null), 60);
		producer.push("fresh");
		assertEquals(Arrays.asList("fresh"), recorder.await(2, 1500));
	}

	@Test
	public void pushWhosePkIsInFlightIsDropped() throws Exception {
		TaskDataSource ds = ds(false, null);
		ds.setProcessingLock(true);
		Recorder recorder = consumer(ds, 2);
		SimpleProducerAgent producer = new SimpleProducerAgent();
		producer.start(ds, 60);
		producer.push("same", "hold first");
		recorder.await(1, 5000);
		producer.push("same", "hold second");
		recorder.release();
		Thread.sleep(500);
		producer.push("same", "after release");
		assertEquals(Arrays.asList("hold first", "after release"), recorder.await(2, 5000));
	}

	@Test
	public void broadcastReachesEveryConsumer() throws Exception {
		Recorder one = consumer(ds(true, "one"), 1);
		Recorder two = consumer(ds(true, "two"), 1);
		SimpleProducerAgent producer = new SimpleProducerAgent();
		producer.start(ds(true, null), 60);
		producer.push("news 1");
		producer.push("news 2");
		assertEquals(Arrays.asList("news 1", "news 2"), one.await(2, 5000));
		assertEquals(Arrays.asList("news 1", "news 2"), two.await(2, 5000));
	}
}
