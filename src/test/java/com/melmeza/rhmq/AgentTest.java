package com.melmeza.rhmq;

import static org.junit.Assert.assertEquals;

import com.melmeza.rhmq.api.SimpleConsumerAgent;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.TaskDataSource;

import java.util.ArrayList;
import java.util.Arrays;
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

	/**
	 * the processing lock job: two consumer agents of one worker each share the queue, so a second push
	 * of a pk in flight would run on the idle agent unless the lock drops it
	 */
	public void lockJob(TaskDataSource ds) throws Exception {
		ds.setProcessingLock(true);
		Recorder recorder = consumer(ds, 1);
		consumer(ds, 1, recorder);
		SimpleProducerAgent producer = producer(ds, 60);
		producer.push("same", "hold first");
		recorder.await(1, 10000);
		producer.push("same", "hold second");
		Thread.sleep(1500);
		recorder.release();
		Thread.sleep(1000);
		producer.push("same", "after release");
		assertEquals(Arrays.asList("hold first", "after release"), recorder.await(3, 10000));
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
