/*
 * Reports a task's outcome back through its RedisConsumer. The first progress report of any size
 * releases the processing lock and publishes success once, guarded by responsed; every error
 * report releases the lock and publishes failure.
 */
package com.melmeza.rhmq.redis;

import com.melmeza.rhmq.core.executer.BaseTask;
import com.melmeza.rhmq.core.executer.ProgressHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RedisProgressCallback implements ProgressHandler {
	private static Logger log = Logger.getLogger(RedisProgressCallback.class);

	private AtomicBoolean responsed = new AtomicBoolean(false);

	private RedisConsumer consumer;
	private BaseTask task;

	public RedisProgressCallback(BaseTask task, RedisConsumer consumer) {
		this.task = task;
		this.consumer = consumer;
	}

	@Override
	public void onProgress(int percent, int total) {
		String taskIdStr = task.getId();
		long qtime = System.currentTimeMillis() - task.getStartTime();
		// percent equal to total marks completion, which is warned above 60 s; the first partial
		// report is warned above 3 s.
		if (percent == total) {
			log.info(String.format(" id: %s progress over qtime: %d", taskIdStr, qtime));
			if (qtime > 60 * 1000) {
				log.warn(String.format("=====id: %s progress over qtime: %d", taskIdStr, qtime));
			}
		} else {
			if (false == responsed.get()) {
				log.info(String.format(" id: %s progress first part qtime: %d", taskIdStr, qtime));
				if (qtime > 3 * 1000) {
					log.warn(String.format("=====file: %s progress first part qtime: %d", taskIdStr, qtime));
				}
			}
		}

		// Success is sent at the first report rather than at completion, so a waiting producer
		// returns as soon as work begins to progress.
		if (false == responsed.get()) {
			if (consumer.processingLock()) {
				consumer.unLock(taskIdStr);
			}
			consumer.successfulCallback(task.getInfo());
			responsed.set(true);
		}
	}

	@Override
	public void onError(String error) {
		String taskIdStr = task.getId();
		log.error(" convert error:" + error);
		if (this.consumer.processingLock()) {
			this.consumer.unLock(taskIdStr);
		}
		consumer.failingCallback(task.getInfo(), error);
	}
}
