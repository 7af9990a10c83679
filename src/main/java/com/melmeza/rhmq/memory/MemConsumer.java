/*
 * Point-to-point consumer over the named in-memory store. start binds to the store, reads whether
 * processing locks are enabled, picks the given locker or a LocalLocker over the same store, and
 * launches a background thread. That thread polls the shared queue while the worker pool has room
 * and drops empty or expired messages. When locks are enabled it skips any id whose lock it cannot
 * take, then submits a task for the first executer registered for the id, with a
 * MemProgressCallback attached. Results are stored as JSON in the callback map under the task id,
 * where pushAndWait looks for them.
 */
package com.melmeza.rhmq.memory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melmeza.rhmq.Utils;
import com.melmeza.rhmq.core.RhmqData;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.consumer.ConsumerAgent;
import com.melmeza.rhmq.core.consumer.IConsumer;
import com.melmeza.rhmq.core.executer.BaseTask;
import com.melmeza.rhmq.core.executer.IExecuter;
import com.melmeza.rhmq.core.locker.LocalLocker;
import com.melmeza.rhmq.core.locker.RhLocker;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * 提供内存版Map的异步执行任务方式
 * 只限于同一JVM中使用
 */
public class MemConsumer implements IConsumer{

	private static Logger log = Logger.getLogger(MemConsumer.class);
    /**
     * Read from the data source at start; when true, each message's id must be locked before its
     * task is submitted.
     */
    private boolean processingLock;
	/**
	 * Lock duration in seconds passed to tryLock for each message.
	 */
	private int processingLockMaxSeconds = 120;
	private AtomicBoolean isRun = new AtomicBoolean(false);
	private AtomicBoolean backgroundProcessorIsRun = new AtomicBoolean(false);
	private static final Gson gson = new GsonBuilder()
			.enableComplexMapKeySerialization()
			.create();
	private ConsumerAgent consumerAgent;
	private MQStorage storage;
	private RhLocker locker;
	
	
    public MemConsumer(){
    	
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
		
		
		String name = ds.getName();
		if(null==name || name.length() == 0){
			throw new InvalidParameterException("dsName can not be null");
		}
		
        if(null == getName() || 0 == getName().length()){
        	setName(Utils.getLocalIP());//默认用本机的IP
        }
        
        processingLock = ds.getProcessingLock();
        log.info("memoryProducer load processingLock:" + processingLock);
        
        storage =  MQStorageManager.getInstance().getStorage(name);
        
       
        
		this.consumerAgent = consumerAgent;
		
		// With no locker given, a LocalLocker is built over this same storage. unLock below
		// releases through storage.unlock whichever locker was chosen.
		if(rhLocker == null){
			this.locker = new LocalLocker(storage);
		}else{
			this.locker = rhLocker;
		}
		
		log.info("Memory Consumer started!");
		
		doWork();
    }
	
    public void doWork(){

    	isRun.set(true);
        
        MemConsumer consumer = this;
        
        String threadName="Memory-Consumer-Daemon Thread";
        
		Thread memoryConsumer = new Thread(new ConsumerBackgroundProcessor(consumer),threadName);
        memoryConsumer.start();
        
    }
	
	@Override
	public void successfulCallback(RhmqData data) {
		RhmqResult result = new RhmqResult();
		result.setData(data);
		result.setExecuteState(RhmqResult.EXECUTE_STATE.SUCCESSFUL);
		callback(result);
	}

	@Override
	public void failingCallback(RhmqData data, String error) {
		RhmqResult result = new RhmqResult();
		result.setData(data);
		
		result.setExecuteState(RhmqResult.EXECUTE_STATE.FAILED);
		result.setError(error);
		
		callback(result);
		
	}

	/**
	 * Stores the result under its id, replacing any earlier result for that id. The consumer name
	 * is the configured name or, by default, the local IP.
	 */
	private void callback(RhmqResult result) {
		String taskId = result.getId();
		//回填消费者名称
		result.setConsumerName(getName());
		try {
			storage.pushCallback(taskId,gson.toJson(result));
			log.info(" send callback:"+result);
		} catch (InterruptedException e) {
			log.error("MemoryConsumer callback error");
		}
	}
	
	public boolean tryLock(String pk,int lockMaxSeconds) {
		return locker.tryLock(pk,lockMaxSeconds,TimeUnit.SECONDS);
  	}
	
	@Override
	public void unLock(String key){
		log.debug(" removeFromProcessing task:"+key);
		try {
			storage.unlock(key);
		} catch (InterruptedException e) {
			log.error("memoryConsumer unlock error" + e);
		}
	}
	
	@Override
	public boolean processingLock() {
		return processingLock;
	}
	
	@Override
	public void stop() {
		isRun.set(false);
		
		// Waits, checking every 100 ms, for the current pass to end. Nothing is unregistered from
		// the store.
		while(backgroundProcessorIsRun.get()){
			try {
				Thread.currentThread().sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected class ConsumerBackgroundProcessor implements Runnable {
		
		MemConsumer consumer;
		
		public ConsumerBackgroundProcessor(MemConsumer consumer){
			this.consumer = consumer;
		}

		public void run() {
	        // When the pool is full the loop sleeps 50 ms. An empty queue returns at once, so the
	        // loop keeps polling with no pause.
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
				String pollData = storage.pollQueue();
				if (pollData != null && pollData.length() > 0) {
					RhmqMemData dataObj = getAavailableValue(pollData);
					if (dataObj != null) {
						String pk = dataObj.getId();
						// When the lock for the id cannot be taken, the message is dropped, not
						// put back in the queue.
						if (processingLock) {
							if(tryLock(pk,processingLockMaxSeconds)){
								consume(dataObj);
							}else{
								log.info("task is processing, we ignore it.");
							}
						} else {
							consume(dataObj);
						}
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
			// The callback holds this consumer so it can report the result and release the lock
			// when the task progresses or fails.
			MemProgressCallback progressCallback = new MemProgressCallback(task,consumer);
			
			task.setProgressHandler(progressCallback);
			
			consumerAgent.getWorkerAgent().addTask(task);// 加入线程池里执行任务
		}
		
		/**
		 * Drops messages with empty data, and messages whose age exceeds timeoutMillis. For
		 * example, a start of 10000, a timeout of 30000 and a current time of 45000 give an age of
		 * 35000, so the message is dropped.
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
				// An expired message still releases any lock held for its id, even though its task
				// is never submitted.
				if(consumer.processingLock()){
					consumer.unLock(dataObj.getId());
				}
				return null;
			} else {
				return dataObj;
			}
		}
		
		
		
	}

}
