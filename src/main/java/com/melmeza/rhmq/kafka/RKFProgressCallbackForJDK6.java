/*
 * Reports a task's progress back to the consumer that started it. On the first progress report,
 * whatever the percent, it sends a success callback and, if the consumer uses processing locks,
 * releases the lock for the task id. Later reports only log timing. An error sends a failure
 * callback and releases the lock on every call.
 */
package com.melmeza.rhmq.kafka;

import com.melmeza.rhmq.core.RhmqData;
import com.melmeza.rhmq.core.executer.BaseTask;
import com.melmeza.rhmq.core.executer.ProgressHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RKFProgressCallbackForJDK6 implements ProgressHandler {
	
	private static Logger log = Logger.getLogger(RKFProgressCallbackForJDK6.class);
	
	/**
	 * Set to true after the first success callback, so later onProgress calls only log.
	 */
	private AtomicBoolean responsed = new AtomicBoolean(false);
	private BaseTask task;
	private RKFConsumerForJDK6 consumer;
	
	public RKFProgressCallbackForJDK6(BaseTask task,RKFConsumerForJDK6 consumer){
		this.task = task;
		this.consumer = consumer;
		
	}

	@Override
	public void onProgress(int percent, int total) {
		RhmqData dataObj = task.getInfo();
		String taskIdStr = dataObj.getId();
		String filePath = dataObj.getData();
		
		// Elapsed time in milliseconds since the task started. For example, a start of 1000 and a
		// current time of 62000 give 61000, which is above 60000 and logs the warning on
		// completion.
		long qtime = System.currentTimeMillis() - task.getStartTime();
		if(percent == total){
			log.info(String.format(" id: %s progress over qtime: %d"
					,taskIdStr,qtime));
			if(qtime > 60*1000){
				log.warn(String.format("=====id: %s progress over qtime: %d"
						,taskIdStr,qtime));
			}
		}else{
			if(false == responsed.get()){
				log.info(String.format(" id: %s progress first part qtime: %d"
						,taskIdStr,qtime));
				if(qtime > 3*1000){
					log.warn(String.format("=====file: %s progress first part qtime: %d"
							,taskIdStr,qtime));
				}
			}
		}
		
		// Success is reported on the first call even when percent is below total, so the producer
		// can receive a result before the task has finished.
		if(false == responsed.get()){
			//已响应过则不再重复响应
			consumer.successfulCallback(dataObj);
			if(consumer.processingLock()){
				consumer.unLock(taskIdStr);
			}
			responsed.set(true);//只发送一次响应
		}
	}
	
	@Override
	public void onError(String error){
		RhmqData data = task.getInfo();
		String taskIdStr = data.getId();
		log.error(" convert error:" + error );
		// This method does not check or set responsed.
		consumer.failingCallback(data, error);
		if(consumer.processingLock()){
			consumer.unLock(taskIdStr);
		}
	}


}
