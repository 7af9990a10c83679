/*
 * Consumes broadcast messages from the in-memory store for one subscriber name inside the same
 * JVM. start registers a subscriber queue under the data source's consumer name and launches a
 * background thread. While the worker pool has room, that thread polls the queue, decodes each
 * JSON message, drops empty or expired ones and hands the rest to the first executer registered
 * for the message id. No progress handler is attached, and the callback and lock methods do
 * nothing, so producers get no result back. stop clears the run flag, waits for any poll in
 * progress to finish, then unregisters the subscriber queue.
 */
package com.melmeza.rhmq.memory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melmeza.rhmq.Utils;
import com.melmeza.rhmq.core.RhmqData;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.consumer.ConsumerAgent;
import com.melmeza.rhmq.core.consumer.IConsumer;
import com.melmeza.rhmq.core.executer.BaseTask;
import com.melmeza.rhmq.core.executer.IExecuter;
import com.melmeza.rhmq.core.locker.RhLocker;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * 提供内存版Map的异步执行任务方式
 * 只限于同一JVM中使用
 */
public class MemBroadcastConsumer implements IConsumer{

	private static Logger log = Logger.getLogger(MemBroadcastConsumer.class);
	private boolean isBroadcastModel = false;
	/**
	 * Controls the background loop; stop clears it.
	 */
	private AtomicBoolean isRun = new AtomicBoolean(false);
	/**
	 * True while one poll-and-dispatch pass is in progress. stop waits on it so the queue is not
	 * unregistered in the middle of a pass.
	 */
	private AtomicBoolean backgroundProcessorIsRun = new AtomicBoolean(false);
	private static final Gson gson = new GsonBuilder()
			.enableComplexMapKeySerialization()
			.create();
	private ConsumerAgent consumerAgent;
	private MQStorage storage;
	private String consumerName;
	
	
    public MemBroadcastConsumer(){
    	
    }
    
    private String name="";

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	@Override
    public void start(TaskDataSource ds, ConsumerAgent consumerAgent, RhLocker rhLocker) {
		
		// The consumer name keys this subscriber's broadcast queue in the store and is also used
		// by stop to unregister it.
		this.consumerName = ds.getConsumerName();
		
		String name = ds.getName();
		if(null==name || name.length() == 0){
			throw new InvalidParameterException("dsName can not be null");
		}
		
        if(null == getName() || 0 == getName().length()){
        	setName(Utils.getLocalIP());//默认用本机的IP
        }
        
        storage =  MQStorageManager.getInstance().getStorage(name);
        // Messages broadcast before this registration never reach this subscriber.
        storage.registerBroadcast(consumerName);
        
       
        
		this.consumerAgent = consumerAgent;
		
		log.info("Memory Consumer started!");
		
		doWork();
    }
	
    /**
     * Each call starts another background thread that shares the same flags.
     */
    public void doWork(){

    	isRun.set(true);
    	
    	MemBroadcastConsumer consumer = this;
        
        String threadName="Memory-Consumer-Daemon Thread";
        
		Thread memoryConsumer = new Thread(new ConsumerBackgroundProcessor(consumer),threadName);
        memoryConsumer.start();
        
    }

	@Override
	public boolean processingLock() {
		return false;
	}

	@Override
	public void unLock(String taskId) {
	}

	@Override
	public void successfulCallback(RhmqData data) {
		//广播就不用返回结果了
		return;
	}

	@Override
	public void failingCallback(RhmqData data, String error) {
		//广播就不用返回结果了
		return;
	}

	@Override
	public void stop() {
		isRun.set(false);
		
		// Rechecks the flag every 100 ms until the current pass ends.
		while(backgroundProcessorIsRun.get()){
			try {
				Thread.currentThread().sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(storage != null){
			storage.destroyBroadcast(consumerName);
		}
		
	}

	
	protected class ConsumerBackgroundProcessor implements Runnable {
		
		MemBroadcastConsumer consumer;
		
		public ConsumerBackgroundProcessor(MemBroadcastConsumer consumer){
			this.consumer = consumer;
		}

		public void run() {
	        // When the pool is full the loop sleeps 50 ms. When the pool has room and the queue is
	        // empty, consumeFromQueue returns at once, so the loop keeps polling with no pause.
	        while(isRun.get()){
	        	
	        	//判断线程池是否满，如果满则休眠，然后退出此次循环
	        	if(false == consumerAgent.getWorkerAgent().isFull()){
	        		consumeFromQueue();
	        	}else{
	        		try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						log.error(e);
					}
	        	}
	        }
	        
		}
		
		private void consumeFromQueue() {
			backgroundProcessorIsRun.set(true);
			try {
				String pollData = storage.subscribeMsg(consumerName);
				if (pollData != null && pollData.length() > 0) {
					// Decoding and the expiry check happen only for non-empty payloads. Null or
					// empty data means either nothing queued or an unknown subscriber.
					RhmqMemData dataObj = getAavailableValue(pollData);
					if (dataObj != null) {
						consume(dataObj);
					}
				}
				backgroundProcessorIsRun.set(false);
			} catch (InterruptedException e) {
				log.error("MemoryConsumer consumeFromQueue error"+e);
				backgroundProcessorIsRun.set(false);
			}
		}
		
		public void consume(RhmqMemData dataObj){
			
			String pk = dataObj.getId();
			List<IExecuter> list = consumerAgent.getExecuter(pk);
			
			if(null ==list ||  list.size()==0){
				log.error(" no executer register for task:" + pk );
				return;
			}
			
			// Only the first registered executer runs the task; any others are ignored.
			IExecuter executer = list.get(0);
			BaseTask task = new BaseTask(dataObj,executer);
			consumerAgent.getWorkerAgent().addTask(task);// 加入线程池里执行任务
		}
		
		/**
		 * Drops the message when its data is empty or when it is older than its timeout. For
		 * example, startMillis 10000, timeoutMillis 30000 and a current time of 45000 give an age
		 * of 35000, which is above 30000, so the message is dropped. An age of exactly 30000 still
		 * passes.
		 */
		private RhmqMemData getAavailableValue(String jsonStr) {
			
			RhmqMemData dataObj = gson.fromJson(jsonStr, RhmqMemData.class);
		
			if (null == dataObj.getData()
					|| 0 == dataObj.getData().length()) {
				log.info("memoryConsumer can not transfer data,the data is null or ''");
				return null;
			}
			long startMillis = dataObj.getStartMillis();
			long timeoutMillis = dataObj.getTimeoutMillis();
			if (System.currentTimeMillis() - startMillis > timeoutMillis) {
				log.info("available time is over.."
						+ (System.currentTimeMillis() - startMillis));
				return null;
			} else {
				return dataObj;
			}
		}
		
		
		
	}

}
