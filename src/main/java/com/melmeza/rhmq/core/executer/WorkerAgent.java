/*
 * Runs BaseTask instances on a fixed-size pool created by init, which must be called before
 * addTask, isFull, printExecutingTask or stop. addTask drops a task whose id the pool reports as
 * already executing. Otherwise it attaches a callback that only logs errors and submits the task.
 * RhThreadPoolExecutor supplies the tracking of executing ids, the fullness check and the report
 * of executing tasks.
 */
package com.melmeza.rhmq.core.executer;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 执行队列，用来管理任务线程。
 */
public class WorkerAgent {

	private static Logger log = Logger.getLogger(WorkerAgent.class);

	private int poolMaxSize = 1;

	private RhThreadPoolExecutor workerPool = null;

	public void init(int workerSize) {
		poolMaxSize = workerSize;
		// Core and maximum size are both workerSize, and the queue is unbounded, so tasks beyond
		// the worker count wait in the queue instead of adding threads.
		workerPool = new RhThreadPoolExecutor(poolMaxSize, poolMaxSize, 1000, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());

		workerPool.setThreadFactory(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				log.debug("new worker!");
				Thread thread = new Thread(r);
				// The random UUID suffix gives each worker thread a distinct name.
				thread.setName("Worker" + UUID.randomUUID().toString());
				return thread;
			}
		});
		log.info(" worker agent started waiting for new order! worker size:" + poolMaxSize);
	}
	
	public void stop() {
		workerPool.shutdown();
		log.debug("worker pool stoped");
	}
	
	public void addTask(BaseTask task) {
		log.info(String.format("get one task from queue task: %s, current quantity of order : %d", task.getId(),
				workerPool.getExecutingCount()));

		// A duplicate id is dropped before any callback is attached, so the skipped task never
		// reports anything.
		if(workerPool.isExecuting(task.getId())){
			log.warn("task id:" + task.getId() + " already running, we will ignore...");
			return;
		}

		// Sixty seconds, given in milliseconds, for the pool's report of executing tasks.
		printExecutingTask(60 * 1000);

		task.setCallback(new ProgressCallback() {
			@Override
			public void willRun(String fileId) {
			}

			@Override
			public void didRun(String fileId, BaseTask.RESULT result) {
			}

			@Override
			public void error(String taskId, Exception e) {
				log.error("WorkerAgent error, taskId:"+taskId, e);
			}


		});

		workerPool.execute(task);
	}

	public boolean isFull() {
		return workerPool.isFull();
	}

	public void printExecutingTask(long sepTimeMillis) {
		workerPool.printExecutingTask(sepTimeMillis);
	}
}
