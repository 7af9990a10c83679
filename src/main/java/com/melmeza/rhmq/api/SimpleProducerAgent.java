/*
 * Holds one IProducer, chosen by a TaskDataSource's type and broadcast flag, and forwards every
 * push to it. start must run before any push or stop, because the producer field stays null until
 * then. The overloads that take raw strings wrap them into a ProducerData and reach the same
 * producer through push(ProducerData) or pushAndWait(ProducerData, long).
 */
package com.melmeza.rhmq.api;

import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.TimeoutException;
import com.melmeza.rhmq.core.locker.RhLocker;
import com.melmeza.rhmq.core.producer.IProducer;
import com.melmeza.rhmq.kafka.RKFProducer;
import com.melmeza.rhmq.kafka.RKFProducerForJDK6;
import com.melmeza.rhmq.memory.MemBroadcastProducer;
import com.melmeza.rhmq.memory.MemProducer;
import com.melmeza.rhmq.redis.RedisBroadcastProducer;
import com.melmeza.rhmq.redis.RedisProducer;

import java.security.InvalidParameterException;
import java.util.List;

import org.apache.log4j.Logger;

public class SimpleProducerAgent {
	/**
	 * Priority levels that the string-based push overloads copy onto ProducerData;
	 * PRIORITY_DEFAULT is used when none is given.
	 */
	public static enum PRIORITY {
		PRIORITY_HIGH, PRIORITY_DEFAULT, PRIORITY_LOW
	}

	private static Logger log = Logger.getLogger(SimpleProducerAgent.class);

	private IProducer producer = null;

	public void start(TaskDataSource ds, int availableSeconds){
		// Starts without a locker by passing null on to the producer.
		start(ds,availableSeconds,null);
	}
	
	public void start(TaskDataSource ds, int availableSeconds,RhLocker rhLocker) {
		// Exact, case-sensitive match on "kafka", "kafkaForJdk6" or "memory"; every other type,
		// null included, starts a Redis producer.
		if ("kafka".equals(ds.getType())) {
			startKafka(ds, availableSeconds,rhLocker);
		} else if("kafkaForJdk6".equals(ds.getType())){
			startKafkaForJDK6(ds, availableSeconds,rhLocker);
		}else if ("memory".equals(ds.getType())) {
			startMemory(ds, availableSeconds,rhLocker);
		} else {
			startRedis(ds, availableSeconds,rhLocker);
		}
	}

	private void startKafka(TaskDataSource ds, int availableSeconds,RhLocker rhLocker){
		// Both Kafka branches build the same RKFProducer; the broadcast flag only changes the log
		// line.
		if (ds.isBroadcastModel()) {
			producer = new RKFProducer();
			producer.start(ds, availableSeconds,rhLocker);
			log.info("KafkaProducerManager[broadcast model] started! datasource:" + ds.getServer());
		} else {
			producer = new RKFProducer();
			producer.start(ds, availableSeconds,rhLocker);
			log.info("KafkaProducerManager[queue model] started! datasource:" + ds.getServer());
		}
	}

	private void startKafkaForJDK6(TaskDataSource ds, int availableSeconds,RhLocker rhLocker){
		// As in startKafka, the broadcast flag only changes the log text.
		if (ds.isBroadcastModel()) {
			producer = new RKFProducerForJDK6();
			producer.start(ds, availableSeconds,rhLocker);
			log.info("KafkaProducerManager[broadcast model]  started! datasource:" + ds.getServer());
		} else {
			producer = new RKFProducerForJDK6();
			producer.start(ds, availableSeconds,rhLocker);
			log.info("KafkaProducerManager[queue model]  started! datasource:" + ds.getServer());
		}
	}
	
	private void startRedis(TaskDataSource ds, int availableSeconds,RhLocker rhLocker){
		// Redis and memory are the branches where the broadcast flag picks a different producer
		// class.
		if (ds.isBroadcastModel()) {
			producer = new RedisBroadcastProducer();
			producer.start(ds, availableSeconds,rhLocker);
			log.info("RedisProducerManager[broadcast model] started! datasource:" + ds.getServer());
		} else {
			producer = new RedisProducer();
			producer.start(ds, availableSeconds,rhLocker);
			log.info("RedisProducerManager[queue model] started! datasource:" + ds.getServer());
		}
	}
	
	private void startMemory(TaskDataSource ds, int availableSeconds,RhLocker rhLocker){
		if (ds.isBroadcastModel()) {
			producer = new MemBroadcastProducer();
			producer.start(ds, availableSeconds,rhLocker);
			log.info("===memoryProducerManager[broadcast model] started! datasource:" + ds.getServer());
		} else {
			producer = new MemProducer();
			producer.start(ds, availableSeconds,rhLocker);
			log.info("===memoryProducerManager[queue model] started! datasource:" + ds.getServer());
		}
	}

	public void stop() {
		// Calls through the field directly, so stop before start fails with NullPointerException.
		producer.stop();
		log.info("producer ageint stoped");
	}

	@Deprecated
	public RhmqResult pushAndWait(String data, long timeoutMillis) throws InvalidParameterException, TimeoutException {
		// No priority or pk is set here, unlike the push overloads, which always set a priority.
		ProducerData dataObj = new ProducerData();
		dataObj.setData(data);

		return pushAndWait(dataObj, timeoutMillis);
	}
	@Deprecated
	public RhmqResult pushAndWait(String pk, String data, long timeoutMillis) throws TimeoutException {
		ProducerData dataObj = new ProducerData();
		dataObj.setPk(pk);
		dataObj.setData(data);

		return pushAndWait(dataObj, timeoutMillis);
	}
	@Deprecated
	public String push(String pk, String data) {
		ProducerData dataObj = new ProducerData();
		dataObj.setData(data);
		dataObj.setPriority(PRIORITY.PRIORITY_DEFAULT);
		dataObj.setPk(pk);
		return push(dataObj);
	}
	@Deprecated
	public String push(String pk, String data, PRIORITY priority) {
		ProducerData dataObj = new ProducerData();
		dataObj.setData(data);
		dataObj.setPriority(priority);
		dataObj.setPk(pk);
		return push(dataObj);
	}
	@Deprecated
	public String push(String data) {
		ProducerData dataObj = new ProducerData();
		dataObj.setData(data);
		dataObj.setPriority(PRIORITY.PRIORITY_DEFAULT);
		return push(dataObj);
	}
	@Deprecated
	public String push(String data, PRIORITY priority) {
		ProducerData dataObj = new ProducerData();
		dataObj.setData(data);
		dataObj.setPriority(priority);
		return push(dataObj);
	}

	/**
	 * Returns the producer's RhmqResult and lets its TimeoutException reach the caller;
	 * timeoutMillis is passed through unchanged.
	 */
	public RhmqResult pushAndWait(ProducerData data, long timeoutMillis) throws TimeoutException {
		return getProducer().pushAndWait(data, timeoutMillis);
	}

	public String push(ProducerData data) {
		return getProducer().push(data);
	}

	/**
	 * Hands the whole list to the producer in one call rather than pushing the items one by one
	 * here.
	 */
	public void push(List<ProducerData> dataList) {
		getProducer().push(dataList);
	}

	/**
	 * Private accessor read by every push method; it returns null before start.
	 */
	private IProducer getProducer() {
		return producer;
	}
}
