/*
 * A thread pool that tracks BaseTask instances by id: execute registers a task before handing it
 * to the pool and afterExecute removes it once run, so the count, lookup, fullness check and log
 * report all read one concurrent map. Runnables that are not BaseTask pass through untracked.
 */
package com.melmeza.rhmq.core.executer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 记录正在执行的任务的线程池
 */
public class RhThreadPoolExecutor extends ThreadPoolExecutor {

	private static Logger log = Logger.getLogger(RhThreadPoolExecutor.class);

	// 正在执行的任务，key为任务id
	private Map<String, BaseTask> executingTasks = new ConcurrentHashMap<String, BaseTask>();

	/**
	 * Time of the last report, used only by printExecutingTask.
	 */
	private long lastPrintTime = 0L;

	public RhThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
	}

	@Override
	public void execute(Runnable command) {
		// Registering at submission means a task still waiting in the work queue already counts as
		// executing.
		if (command instanceof BaseTask) {
			executingTasks.put(((BaseTask) command).getId(), (BaseTask) command);
		}
		super.execute(command);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		// afterExecute runs after run returns or throws, so the entry is removed in both cases.
		if (r instanceof BaseTask) {
			executingTasks.remove(((BaseTask) r).getId());
		}
		super.afterExecute(r, t);
	}

	public int getExecutingCount() {
		return executingTasks.size();
	}

	public boolean isExecuting(String taskId) {
		return executingTasks.containsKey(taskId);
	}

	/**
	 * Compares tracked tasks with the maximum pool size, e.g. maximum 2 with two tasks held
	 * reports full.
	 */
	public boolean isFull() {
		return executingTasks.size() >= getMaximumPoolSize();
	}

	/**
	 * 打印正在执行的任务
	 * @param sepTimeMillis 两次打印的最小间隔
	 */
	public void printExecutingTask(long sepTimeMillis) {
		// Throttle: with sepTimeMillis 0 every call prints, and lastPrintTime starting at 0 lets
		// the first call print.
		if (System.currentTimeMillis() - lastPrintTime < sepTimeMillis) {
			return;
		}
		lastPrintTime = System.currentTimeMillis();
		log.info("executing task count:" + executingTasks.size());
		for (BaseTask task : executingTasks.values()) {
			log.info("executing task:" + task);
		}
	}
}
