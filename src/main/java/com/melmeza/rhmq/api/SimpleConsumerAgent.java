/*
 * Starts one message consumer for a TaskDataSource and serves as the ConsumerAgent it is given.
 * start first builds a WorkerAgent sized by maxWorker, then picks a consumer class by the source's
 * type string and broadcast flag, and hands that consumer this agent and the optional locker.
 * getExecuter always returns the executer passed to the constructor, and stop shuts down the
 * consumer before the worker pool.
 */
package com.melmeza.rhmq.api;

import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.consumer.ConsumerAgent;
import com.melmeza.rhmq.core.consumer.IConsumer;
import com.melmeza.rhmq.core.executer.IExecuter;
import com.melmeza.rhmq.core.executer.WorkerAgent;
import com.melmeza.rhmq.core.locker.RhLocker;
import com.melmeza.rhmq.kafka.RKFConsumer;
import com.melmeza.rhmq.kafka.RKFConsumerForJDK6;
import com.melmeza.rhmq.memory.MemBroadcastConsumer;
import com.melmeza.rhmq.memory.MemConsumer;
import com.melmeza.rhmq.redis.RedisBroadcastConsumer;
import com.melmeza.rhmq.redis.RedisConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SimpleConsumerAgent implements ConsumerAgent {
	private static Logger log = Logger.getLogger(SimpleConsumerAgent.class);

	private IConsumer consumer;
	
	private IExecuter executer;
	
	private WorkerAgent workerAgent;

	public SimpleConsumerAgent(IExecuter executer){
		this.executer = executer;
	}
	
	@Override
	public List<IExecuter> getExecuter(String taskId){
		List<IExecuter> list = new ArrayList<IExecuter>();
		list.add(executer);
		return list;
	}

	private void startKafka(int maxWorker, TaskDataSource ds, RhLocker rhLocker){
 		if (ds.isBroadcastModel()) {
			// A random UUID with its hyphens removed (32 hex characters) becomes the consumer
			// group, so each broadcast instance sits in its own group; the cast below requires ds
			// to be a KafkaDataSource, otherwise it throws ClassCastException.
			String randomStr = UUID.randomUUID().toString().replace("-", "");
			KafkaDataSource kfkDs = (KafkaDataSource) ds;
			kfkDs.setConsumerGroupName(randomStr);
			
			consumer = new RKFConsumer();
			consumer.start(kfkDs, this, rhLocker); 
			log.info("===kafkaConsumerManager[broadcast model]  started! datasource:" + ds.getServer() + "  maxWorker:" + maxWorker);
		} else {
			consumer = new RKFConsumer();
			consumer.start(ds, this, rhLocker); 
			log.info("===kafkaConsumerManager[queue model]  started! datasource:" + ds.getServer() + "  maxWorker:" + maxWorker);
		}
		
	}
	
	private void startKafkaForJDK6(int maxWorker, TaskDataSource ds, RhLocker rhLocker){
 		if (ds.isBroadcastModel()) {
			// Same per-instance group as in startKafka; kfkDs and ds are the same object, so
			// passing ds below carries the new group name.
			String randomStr = UUID.randomUUID().toString().replace("-", "");
			KafkaDataSource kfkDs = (KafkaDataSource) ds;
			kfkDs.setConsumerGroupName(randomStr);
			
			consumer = new RKFConsumerForJDK6();
			consumer.start(ds, this, rhLocker); 
			log.info("===KafkaConsumerManagerForJDK6[broadcast model]  started! datasource:" + ds.getServer() + "  maxWorker:" + maxWorker);
		} else {
			consumer = new RKFConsumerForJDK6();
			consumer.start(ds, this, rhLocker); 
			log.info("===KafkaConsumerManagerForJDK6[queue model]  started! datasource:" + ds.getServer() + "  maxWorker:" + maxWorker);
		}
		
	}
	
	private void startRedis(int maxWorker, TaskDataSource ds, RhLocker rhLocker){
		if (ds.isBroadcastModel()) {
			consumer = new RedisBroadcastConsumer();
			consumer.start(ds, this, rhLocker);
			log.info("===redisConsumerManager[broadcast model] started! datasource:" + ds.getServer() + "  maxWorker:" + maxWorker);
		} else {
			consumer = new RedisConsumer();
			consumer.start(ds, this, rhLocker);
			log.info("===redisConsumerManager[queue model] started! datasource:" + ds.getServer() + "  maxWorker:" + maxWorker); 
		}
	}
	
	private void startMemory(int maxWorker, TaskDataSource ds, RhLocker rhLocker){
		if (ds.isBroadcastModel()) {
			consumer = new MemBroadcastConsumer();
			consumer.start(ds, this, rhLocker);
			log.info("===memoryConsumerManager[broadcast model] started! datasource:" + ds.getServer() + "  maxWorker:" + maxWorker);
		} else {
			consumer = new MemConsumer();
			consumer.start(ds, this,rhLocker);
			log.info("===memoryConsumerManager[queue model] started! datasource:" + ds.getServer() + "  maxWorker:" + maxWorker); 
		}
	}

	@Override
	public void start(int maxWorker, TaskDataSource ds)
	{
		// Without a locker, null is passed on to the consumer.
		start(maxWorker,ds,null);
	}
	
	public void start(int maxWorker, TaskDataSource ds, RhLocker rhLocker){
		// The worker pool is built before the consumer starts, so getWorkerAgent is already set
		// when the consumer receives this agent.
		workerAgent = new WorkerAgent();
		workerAgent.init(maxWorker);

		// The type match is exact and case-sensitive; any other type, including "redis" or null,
		// falls to the Redis branch, e.g. "Kafka" starts a Redis consumer.
		if ("kafka".equals(ds.getType())) {
			startKafka(maxWorker, ds, rhLocker);
		}else if("kafkaForJdk6".equals(ds.getType())){
			startKafkaForJDK6(maxWorker, ds, rhLocker);
		}else if ("memory".equals(ds.getType())) {
			startMemory(maxWorker, ds, rhLocker);
		} else {
			startRedis(maxWorker, ds, rhLocker);
		}
		
	}
	
	@Override
	public void stop() {
		// Requires start to have run first, since both consumer and workerAgent are assigned only
		// there.
		getConsumer().stop();
		workerAgent.stop();
		log.info("consumer ageint stoped");
	}

	public IConsumer getConsumer() {
		return consumer;
	}

	@Override
	public WorkerAgent getWorkerAgent() {
		return workerAgent;
	}
}
