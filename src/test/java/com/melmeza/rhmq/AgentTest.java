package com.melmeza.rhmq;

import static org.junit.Assert.assertEquals;

import com.melmeza.rhmq.api.ProducerData;
import com.melmeza.rhmq.api.SimpleConsumerAgent;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;

/** Starts agents the way users do, and stops every one of them after each test. */
public abstract class AgentTest {
	private final List<SimpleConsumerAgent> consumers = new ArrayList<SimpleConsumerAgent>();
	private final List<SimpleProducerAgent> producers = new ArrayList<SimpleProducerAgent>();

	public Recorder consumer(TaskDataSource ds, int workers) {
		return consumer(ds, workers, new Recorder());
	}

	public Recorder consumer(TaskDataSource ds, int workers, Recorder recorder) {
		SimpleConsumerAgent agent = new SimpleConsumerAgent(recorder);
		agent.start(workers, ds);
		consumers.add(agent);
		return recorder;
	}

	public SimpleProducerAgent producer(TaskDataSource ds, int availableSeconds) {
		SimpleProducerAgent agent = new SimpleProducerAgent();
		agent.start(ds, availableSeconds);
		producers.add(agent);
		return agent;
	}

	/** waits until the consumers take what the producer pushes; the default needs no wait */
	protected void ready(TaskDataSource ds, SimpleProducerAgent producer, Recorder... recorders) throws Exception {
	}

	/** checks, while the first push of pk "same" is in flight, that its lock is held */
	protected void assertHeld(TaskDataSource ds) throws Exception {
	}

	/** the queue job: pushes reach the executer and pushAndWait returns the consumer's result */
	public void queueJob(TaskDataSource ds) throws Exception {
		Recorder recorder = consumer(ds, 2);
		SimpleProducerAgent producer = producer(ds, 60);
		ready(ds, producer, recorder);
		producer.push("plain");
		ProducerData data = new ProducerData();
		data.setPk("pk-1");
		data.setData("with pk");
		producer.push(Arrays.asList(data));
		RhmqResult result = producer.pushAndWait("wait for me", 10000);
		assertEquals(RhmqResult.EXECUTE_STATE.SUCCESSFUL, result.getExecuteState());
		assertEquals(new HashSet<String>(Arrays.asList("plain", "with pk", "wait for me")),
				new HashSet<String>(recorder.await(3, 5000)));
	}

	/**
	 * the processing lock job: two consumer agents of one worker each share the queue, so a second push
	 * of a pk in flight would run on the idle agent unless the lock drops it
	 */
	public void lockJob(TaskDataSource ds) throws Exception {
		ds.setProcessingLock(true);
		Recorder recorder = consumer(ds, 1);
		consumer(ds, 1, recorder);
		SimpleProducerAgent producer = producer(ds, 60);
		ready(ds, producer, recorder);
		producer.push("same", "hold first");
		recorder.await(1, 10000);
		producer.push("same", "hold second");
		assertHeld(ds);
		Thread.sleep(1500);
		recorder.release();
		Thread.sleep(1000);
		producer.push("same", "after release");
		assertEquals(Arrays.asList("hold first", "after release"), recorder.await(3, 10000));
	}

	/** the broadcast job: every consumer, each with a data source of its own, gets every message */
	public void broadcastJob(TaskDataSource first, TaskDataSource second, TaskDataSource ds) throws Exception {
		Recorder one = consumer(first, 1);
		Recorder two = consumer(second, 1);
		SimpleProducerAgent producer = producer(ds, 60);
		ready(ds, producer, one, two);
		producer.push("news 1");
		producer.push("news 2");
		assertEquals(Arrays.asList("news 1", "news 2"), one.await(2, 10000));
		assertEquals(Arrays.asList("news 1", "news 2"), two.await(2, 10000));
	}

	@After
	public void stopAgents() {
		for (SimpleProducerAgent agent : producers) {
			agent.stop();
		}
		for (SimpleConsumerAgent agent : consumers) {
			agent.stop();
		}
	}
}
