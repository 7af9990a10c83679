/*
 * Drives a memory consumer with two workers and checks that its worker agent runs at most two
 * tasks at once and never runs a second item with a pk already in flight. Items starting with
 * "hold" block until release, which keeps the pool full long enough to inspect it and its log
 * report.
 */
package com.melmeza.rhmq.core.executer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmeza.rhmq.Recorder;
import com.melmeza.rhmq.api.SimpleConsumerAgent;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.TaskDataSource;

import java.util.Arrays;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.SimpleLayout;
import org.junit.Test;

import java.io.StringWriter;

public class WorkerAgentTest {

	@Test
	public void runsAtMostMaxWorkerTasksAndNoIdTwice() throws Exception {
		TaskDataSource ds = new TaskDataSource();
		ds.setType("memory");
		ds.setName("worker-" + UUID.randomUUID());
		Recorder recorder = new Recorder();
		SimpleConsumerAgent consumer = new SimpleConsumerAgent(recorder);
		consumer.start(2, ds);
		SimpleProducerAgent producer = new SimpleProducerAgent();
		producer.start(ds, 60);
		try {
			assertFalse(consumer.getWorkerAgent().isFull());
			// Both share pk "dup"; the second arrives while the first is held and is expected
			// never to run, even after release.
			producer.push("dup", "hold a");
			producer.push("dup", "hold b");
			producer.push("hold c");
			producer.push("hold d");
			Thread.sleep(1000);
			// Two workers: "hold a" and "hold c" occupy them, "hold b" is dropped as a duplicate
			// and "hold d" waits.
			assertEquals(Arrays.asList("hold a", "hold c"), recorder.got);
			assertTrue(consumer.getWorkerAgent().isFull());

			StringWriter out = new StringWriter();
			// Captures root log output so printExecutingTask(0), which never throttles, can be
			// checked for both held tasks.
			Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), out));
			consumer.getWorkerAgent().printExecutingTask(0);
			assertTrue(out.toString().contains("hold a") && out.toString().contains("hold c"));

			recorder.release();
			// Only three items ever arrive, so await(4, 2000) runs the full 2000 ms before
			// comparing.
			assertEquals(Arrays.asList("hold a", "hold c", "hold d"), recorder.await(4, 2000));
		} finally {
			// Removes every root appender, not only the capture added above.
			Logger.getRootLogger().removeAllAppenders();
			consumer.stop();
		}
	}
}
