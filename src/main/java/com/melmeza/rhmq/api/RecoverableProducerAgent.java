/*
 * Wraps a SimpleProducerAgent so that a failed push is saved to a RecoverStorage instead of
 * failing the caller. A background thread retries the saved entries every five seconds until stop
 * clears the run flag. start launches that thread and then starts the inner agent. pushAndWait
 * goes straight through, so its failures reach the caller and are not stored.
 */
package com.melmeza.rhmq.api;

import com.melmeza.rhmq.api.recover.RecoverStorage;
import com.melmeza.rhmq.core.TaskDataSource;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RecoverableProducerAgent{
	private static Logger log = Logger.getLogger(RecoverableProducerAgent.class);

	private SimpleProducerAgent agent = new SimpleProducerAgent();

	private RecoverStorage storage = new RecoverStorage();

	/**
	 * Shared between stop and the resender thread; AtomicBoolean makes the cleared flag visible to
	 * that thread.
	 */
	private AtomicBoolean isRun = new AtomicBoolean(false);

	public void start(TaskDataSource ds, int availableSeconds){
		startResender();
		agent.start(ds, availableSeconds);
	}

	public void stop(){
		isRun.set(false);
		agent.stop();
	}

	public void pushAndWait(String data, long timeoutMillis) throws Exception{
		agent.pushAndWait(data, timeoutMillis);
	}

	public void push(ProducerData data){
		try {
			agent.push(data);
		} catch (Exception e) {
			log.warn("Send failure, we will resend. data:" + data);
			storage.save(data);
		}
	}

	private void startResender(){
		isRun.set(true);
		String threadName = "Recover-Producer-Daemon Thread";
		Thread recoverThread = new Thread(new RecoverBackgroundProcessor(), threadName);
		recoverThread.start();
	}
	
	protected class RecoverBackgroundProcessor implements Runnable {
		public void run() {
			while (isRun.get()) {
				// Passes 100 to storage.get on each pass; the loop checks the flag only here, so
				// after stop it may still finish one sleep of up to five seconds.
				Map<String, ProducerData> data = storage.get(100);
				for(String key : data.keySet()){	
					recorverPush(key, data.get(key));
				}
				try {
					Thread.currentThread().sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void recorverPush(String key, ProducerData data){
			try {
				log.info("resend data:" + data);
				agent.push(data);
				// The entry is deleted only after the push succeeds, so a failed resend leaves it
				// in storage for the next pass.
				storage.delete(key);
			} catch (Exception e) {
				log.warn("recorver data error");
			}
		}
	}
}
