/*
 * Publishes tasks into the named in-memory store. start binds to the store and records broadcast
 * mode and the message lifetime. push wraps each payload with its id, start time and timeout as
 * JSON, then either broadcasts it to every subscriber or appends it to the shared queue.
 * pushAndWait pushes, then checks the store's callback map every 100 ms until a result under the
 * same key appears or the timeout passes, and finally decodes and removes that result.
 */
package com.melmeza.rhmq.memory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melmeza.rhmq.Utils;
import com.melmeza.rhmq.api.ProducerData;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.TimeoutException;
import com.melmeza.rhmq.core.locker.RhLocker;
import com.melmeza.rhmq.core.producer.IProducer;

import java.security.InvalidParameterException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 提供内存版Map的异步执行任务方式
 * 只限于同一JVM中使用
 */
public class MemBroadcastProducer implements IProducer{
	
	private static Logger log = Logger.getLogger(MemBroadcastProducer.class);
	/**
	 * Message lifetime in seconds, converted to milliseconds on each message; for example, 30
	 * becomes 30000.
	 */
	private int availableSeconds;
	private boolean isBroadcastModel = false;
	
	private static final Gson gson = new GsonBuilder()
	.enableComplexMapKeySerialization()
	.create();
	
	private MQStorage storage;
    public MemBroadcastProducer(){
    	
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
	public void start(TaskDataSource ds, int availableSeconds,RhLocker rhLocker) {

		String name = ds.getName();
		if(null==name || name.length() == 0){
			throw new InvalidParameterException("dsName can not be null");
		}

        if(null == getName() || getName().length() == 0){
        	setName(Utils.getLocalIP());//默认用本机的IP
        }
        // The broadcast mode set here decides in push whether a message goes to every subscriber
        // or to the shared queue.
        if(ds.isBroadcastModel()){
        	this.isBroadcastModel = true;
        }
        this.availableSeconds = availableSeconds;
        storage =  MQStorageManager.getInstance().getStorage(name);

		log.info("Memory Producer started!");
    }

	@Override
	public void stop() {
		
	}
	
	private RhmqResult getRhmqResult(String rhResultStr) {
		
		RhmqResult result = gson.fromJson(rhResultStr, RhmqResult.class);
		
		return result;
		
	}

	@Override
	public RhmqResult pushAndWait(ProducerData dataObj,long timeoutMillis)
			throws TimeoutException {
		// The timeout must be above 1000 ms; exactly 1000 is rejected.
		if(timeoutMillis<=1000){
			throw new InvalidParameterException(" timeoutMillis must greater than 1000 ms");
		}
		
		long start = System.currentTimeMillis();
		
		String pkey = push(dataObj);
		
		boolean done = false;
		boolean timeout = false;
		
		// Sleeps before each check, so a result is seen no sooner than 100 ms after the push. If
		// the result appears on the same pass that the time runs out, the timeout check wins and
		// the exception is thrown.
		do{
			try {
				Thread.currentThread().sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			done = storage.getCallbackMap().containsKey(pkey);
			timeout = ((System.currentTimeMillis() - start) > timeoutMillis);
		}while(!done && !timeout);
		
		if(timeout){
			throw new TimeoutException();
		}
		
		// When execution gets here the loop has ended with done true, so this empty result is
		// always replaced.
		RhmqResult result = new RhmqResult();
		if(done){
			result = getRhmqResult(storage.getCallbackMap().get(pkey));
			// Removing the entry keeps the map from growing and keeps a later push with the same
			// key from reading this result.
			storage.removeCallback(pkey);
		}
		
		log.debug(" get result qtime:" 
				+ (System.currentTimeMillis()-start));
		
		return result;
	}

	@Override
	public void push(List<ProducerData> dataList) {
		for (ProducerData data : dataList) {
			push(data);
		}
	}

	@Override
	public String push(ProducerData producerData) {
		
		// Without a pk, the key is the MD5 of the data. Identical payloads therefore share one key
		// and one callback entry.
		if(null == producerData.getPk()
				|| 0 == producerData.getPk().length()){
			//设置提交的PK
			String pkey = Utils.MD5(producerData.getData());
			producerData.setPk(pkey);
		}
		// The default priority is set on producerData but is not copied into the stored message.
		if(null == producerData.getPriority()){
			//默认优先级
			producerData.setPriority(SimpleProducerAgent.PRIORITY.PRIORITY_DEFAULT);
		}
		
		String pkey = producerData.getPk();
		String data = producerData.getData();
		producerData.getPriority();
		
			try {
				long start = System.currentTimeMillis();
				RhmqMemData dataObj = new RhmqMemData();
				dataObj.setId(pkey);
				dataObj.setData(data);
				dataObj.setStartMillis(start);
				// The timeout is computed in int arithmetic from seconds, stored per message and
				// checked by consumers against startMillis.
				dataObj.setTimeoutMillis(this.availableSeconds*1000);
								
				//push to 运行队列
				if(this.isBroadcastModel){
					storage.broadcastMsg(gson.toJson(dataObj));
				}else{
					storage.putQueue(gson.toJson(dataObj));
				}
				
				log.info("push to task queue! task:" + data  
						+ " qtime:"+ (System.currentTimeMillis()-start)
						+ " isBroadcastModel:"+this.isBroadcastModel);
				
			} catch (InterruptedException e) {
				// On interrupt the message may not have been stored, but the key is still
				// returned.
				log.error("Memory Producer push error!" + e);
			}
			
			return pkey;
	}



}
