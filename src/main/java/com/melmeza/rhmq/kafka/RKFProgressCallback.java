/*
 * Reports one consumed task's outcome back through its consumer. The first `onProgress` call, at
 * any percent, sends the success callback and releases the task's lock if the consumer uses locks.
 * Later calls only log elapsed time. `onError` sends the failure callback and releases the lock
 * each time it is called.
 */
package com.melmeza.rhmq.kafka;

import com.melmeza.rhmq.core.RhmqData;
import com.melmeza.rhmq.core.consumer.IConsumer;
import com.melmeza.rhmq.core.executer.BaseTask;
import com.melmeza.rhmq.core.executer.ProgressHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RKFProgressCallback implements ProgressHandler {

	private BaseTask task;
	/**
	 * Starts false and is set true after the first `onProgress`, so success is reported once per
	 * callback object.
	 */
	private AtomicBoolean responsed = new AtomicBoolean(false);
	private IConsumer consumer;
	private static Logger log = Logger.getLogger(RKFProgressCallback.class);

	public RKFProgressCallback(BaseTask task, RKFConsumer consumer) {
		this.task = task;
		this.consumer = consumer;
	}
	
	public RKFProgressCallback(BaseTask task, RKFConsumerForJDK6 consumer) {
		this.task = task;
		this.consumer = consumer;
	}
	@Override
	public void onProgress(int percent, int total) {
		RhmqData dataObj = task.getInfo();
		String taskIdStr = dataObj.getId();
		dataObj.getData();
		
		//总时间
		long qtime = System.currentTimeMillis()-task.getStartTime();
		
		// `percent == total` marks completion, e.g. (10, 10). A total time over 60000 ms also logs
		// a warning.
		if(percent==total) {

			log.info(String.format(" id: %s progress over qtime: %d",taskIdStr,qtime));
			if(qtime>(60*1000)) {
				log.warn(String.format("=====id: %s progress over qtime: %d",taskIdStr,qtime));
			}
		}else {
			if(false==responsed.get()) {
				//首次拉起的最大耗时
				log.info(String.format(" id: %s progress first part qtime: %d",taskIdStr,qtime));
				// Warns when the first partial report comes more than 3000 ms after the task
				// started.
				if(qtime>3000) {
					log.warn(String.format("=====file: %s progress first part qtime: %d",taskIdStr,qtime));
				}
			}
			
		}
		
		// Runs on the first call even when the task is only partly done, so a partial report
		// already counts as success.
		if(false==responsed.get()) {

			this.consumer.successfulCallback(dataObj);
			if(this.consumer.processingLock()) {
				this.consumer.unLock(taskIdStr);
			}
			responsed.set(true);
		}
	}

	@Override
	public void onError(String error) {
		RhmqData data = task.getInfo();
		String taskIdStr = data.getId();
		
		log.error(" convert error:"+error);
		// Does not consult or set `responsed`, so a failure can follow an earlier success report.
		consumer.failingCallback(data, error);
		
		if(this.consumer.processingLock())
			this.consumer.unLock(taskIdStr);
	}

}
