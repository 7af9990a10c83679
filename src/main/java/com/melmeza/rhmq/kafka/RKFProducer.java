/*
 * Sends tasks as JSON records to a Kafka queue topic named after the data source and can wait for
 * a matching record on a callback topic. `start` must run first. It derives the topic and lock
 * names, builds the producer and the optional lock, and starts two threads: a callback listener
 * that marks waiting keys SUCCESSFUL in the shared `resultMap`, and a flusher. `push` wraps the
 * payload in an `RhmqRKFData` keyed by `"keyItem." + pk` and sends it, unless that key's
 * processing lock is held. `pushAndWait` registers the key and polls `resultMap` until the
 * listener marks it or time runs out; `stop` clears the flag both threads loop on.
 */
package com.melmeza.rhmq.kafka;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melmeza.rhmq.Utils;
import com.melmeza.rhmq.api.KafkaDataSource;
import com.melmeza.rhmq.api.ProducerData;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.RhmqException;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.TimeoutException;
import com.melmeza.rhmq.core.locker.RhLocker;
import com.melmeza.rhmq.core.locker.ZkLocker;
import com.melmeza.rhmq.core.producer.IProducer;

import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

public class RKFProducer implements IProducer {
	private static Logger log = Logger.getLogger(RKFProducer.class);
	private static long POLL_TIMEOUT_MS = 5000;
	private KafkaProducer<String, String> producer;
	private ProducerCommiter commiter;
	private int commitInterval = 2000;
	private KafkaConsumer<String, String> callbackConsumer;
	/**
	 * Keys are item keys. An entry is added as NONE only by `push` with `callbackCache` true, set
	 * to SUCCESSFUL by the listener thread, and removed by `pushAndWait`.
	 */
	private ConcurrentHashMap<String, RhmqResult> resultMap = new ConcurrentHashMap<String, RhmqResult>();
	private RhLocker locker;
	private KafkaDataSource kfkDs;
	private int availableSeconds;
	private String processingKeyPref;
	private String callbackTopic;
	private String topicName;
	/**
	 * When false, `locker` stays null, and `push` never calls `isProcessing` because the `&&` test
	 * stops at this flag.
	 */
	private boolean processingLock;
	/**
	 * Shared by the callback listener and the flusher thread; once it is false, each loop exits
	 * after its current pass.
	 */
	private AtomicBoolean running = new AtomicBoolean(true);
	private static final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
	private String name = "";
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

	public void start(TaskDataSource ds, int availableSeconds, RhLocker rhLocker) {
		// Any other data source type is only logged, so none of the fields below are set and no
		// threads start.
		if ("kafka".equals(ds.getType())) {
			kfkDs = (KafkaDataSource) ds;
			
			// The name travels in every record as the producer name, so a blank name falls back to
			// the local IP.
			if(null==getName() || getName().length()==0) {
				setName(Utils.getLocalIP());
			}
			
			final String consumerGroupName = kfkDs.getConsumerGroupName();
			final String consumerTopic = kfkDs.getName();
			this.processingLock = kfkDs.getProcessingLock();

			log.info("kafkaProducer load processingLock:"+this.processingLock);
			
			if (null == consumerTopic
					|| consumerTopic.length() == 0
					|| null == consumerGroupName
					|| consumerGroupName.length() == 0)
				throw new InvalidParameterException(
						"consumerTopic and consumerGroupName can not be null");
			
			this.availableSeconds = availableSeconds;
			
			// Example: topic "orders" and group "g1" give queue "order-queue-orders", callback
			// "order-callback-orders" and lock prefix "/order-processing-g1".
			this.processingKeyPref = "/order-processing-" + consumerGroupName;
			this.callbackTopic = "order-callback-" + consumerTopic;
			this.topicName = "order-queue-" + consumerTopic;
			
			log.info("kafkaProducer start, groupName=" + consumerGroupName + "  "
					+ "topic=" + this.topicName + "....");
			log.info(" topicName:" + this.topicName);
			log.info("\tcallbackTopicName:" + this.callbackTopic);

			// Built before `ProducerCommiter`, which wraps this same producer instance for its
			// flushes.
			this.producer = (KafkaProducer<String, String>) initProducer();

			// A locker passed in is preferred; otherwise one is built on ZooKeeper from the same
			// data source.
			if(this.processingLock) {
				if(rhLocker==null) {
					this.locker = new ZkLocker(kfkDs);
				}else {
					this.locker = rhLocker;
				}
			}			

			// Started here so the callback consumer is subscribed before the first push can
			// trigger a callback.
			listenResult();
			
			commiter = new ProducerCommiter(this.producer); 
			commiter.start();
		} else {
			log.error("the producer not kafka type");
		}

	}

	public KafkaConsumer<String, String> initConsumer() {

		Properties consumerProps = new Properties();
		consumerProps
				.put("bootstrap.servers", this.kfkDs.getServer());

		// set random group name to get all message
		String randomGroup = this.kfkDs.getConsumerGroupName() +UUID.randomUUID().toString();
		// Kafka splits a topic's partitions among the members of one group, so a unique group id
		// makes this instance a group of one that sees every partition.
		consumerProps.put("group.id", randomGroup);
		// Offsets are committed only by the `commitSync` call after each poll in the listener, so
		// the auto-commit interval below has no effect.
		consumerProps.put("enable.auto.commit", "false");
		consumerProps.put("auto.commit.interval.ms", "1000");

		consumerProps.put("key.deserializer",
				"org.apache.kafka.common.serialization.StringDeserializer");
		consumerProps.put("value.deserializer",
				"org.apache.kafka.common.serialization.StringDeserializer");

		// Create the consumer using props.
		KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(consumerProps);

		// Subscribe to the topic.
		consumer.subscribe(Arrays.asList(this.callbackTopic));

		return consumer;
	}

	public KafkaProducer<String, String> initProducer() {
		Properties props = new Properties();
		props.put("bootstrap.servers", this.kfkDs.getServer());
		props.put("key.serializer",
				"org.apache.kafka.common.serialization.StringSerializer");
		props.put("value.serializer",
				"org.apache.kafka.common.serialization.StringSerializer");
		
		// Only the partition leader must acknowledge a send, failed sends are retried 3 times, and
		// a send may block up to 600000 ms (10 minutes) waiting for metadata or buffer space.
		props.put("request.timeout.ms", 10000);
		props.put("acks", "1");
		props.put("retries", "3");
	    props.put("max.block.ms",600000);

		KafkaProducer<String, String> producer = new KafkaProducer<String, String>(
				props);

		return producer;
	}

	private RhmqResult getRhmqResult(ConsumerRecord<String, String> record) {
		RhmqResult result = gson.fromJson((String) record.value(),
				RhmqResult.class);
		return result;
	}

	/**
	 * Example lock path: prefix "/order-processing-g1" and key "keyItem.abc" give
	 * "/order-processing-g1-keyItem.abc".
	 */
	private boolean isProcessing(String key) throws KeeperException,
			InterruptedException {
		String processingkey = this.processingKeyPref + "-" + key;
		return this.locker.isLocked(processingkey);
	}

	/**
	 * Each char is cut to its low 8 bits before hashing. Each digest byte becomes two lowercase
	 * hex digits, with values below 16 padded (0x0a gives "0a"), so the result is 32 characters.
	 * Returns an empty string if MD5 is unavailable.
	 */
	private String MD5(String str) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			log.error(e);
			return "";
		}

		char[] charArray = str.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];

		byte[] md5Bytes = md5.digest(byteArray);

		StringBuilder hexValue = new StringBuilder();

		for (int i = 0; i < md5Bytes.length; i++) {
			int val = md5Bytes[i] & 0xff;

			if (val < 16)
				hexValue.append("0");

			hexValue.append(Integer.toHexString(val));
		}

		return hexValue.toString();
	}

	/**
	 * The listener thread closes its own consumer after its current poll ends, which can take up
	 * to `POLL_TIMEOUT_MS`.
	 */
	public void stop() {
		this.running.set(false);
		this.producer.close();
		commiter.stop();
	}

	public RhmqResult pushAndWait(ProducerData data, long timeoutMillis)
			throws TimeoutException {
		// Passing true registers a NONE entry for the key. If the key's lock is held, nothing is
		// registered and the loop below runs until the timeout.
		String itemKey = push(data, true);
		log.info("--------producer callbackKey:" + itemKey);
		// polling _order-callback for result

		boolean done = false;
		boolean timeout = false;

		long start = System.currentTimeMillis();
		
		// Sleeps before each check. With `timeoutMillis` = 1000 the entry is checked about ten
		// times before the timeout fires.
		do {
			try {
				Thread.currentThread();
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// A NONE entry keeps the loop going; only the listener's SUCCESSFUL state ends the
			// wait.
			done = this.resultMap.containsKey(itemKey) && (RhmqResult.EXECUTE_STATE.SUCCESSFUL.equals(this.resultMap.get(itemKey).getExecuteState()));

			timeout = System.currentTimeMillis() - start > timeoutMillis;

		} while (!done && !timeout);

		// Timeout is tested first, so a result that lands on the same pass as the deadline still
		// ends in a `TimeoutException`.
		if (timeout) {
			this.resultMap.remove(itemKey);
			throw new TimeoutException();
		}

		// The loop only exits with `done` or `timeout` set, and timeout has already thrown, so the
		// stored result replaces this placeholder.
		RhmqResult result = new RhmqResult();
		if (done) {
			result = this.resultMap.get(itemKey);
			this.resultMap.remove(itemKey);
		}

		long end = System.currentTimeMillis();
		log.debug(" pushAndWait qtime:" + (end - start));

		return result;
	}

	public String push(ProducerData data) {
		return push(data, false);
	}

	public void push(List<ProducerData> dataList) {
		for (ProducerData data : dataList) {
			this.push(data);
		}
	}

	private String push(ProducerData dataObj, boolean callbackCache) {
		// With no pk, the key comes from the MD5 of the data. Equal payloads then share an item
		// key and one `resultMap` entry.
		if (null == dataObj.getPk() || 0 == dataObj.getPk().length()) {
			String pkey = Utils.MD5(dataObj.getData());
			dataObj.setPk(pkey);
		}

		if (null == dataObj.getPriority()) {
			dataObj.setPriority(SimpleProducerAgent.PRIORITY.PRIORITY_DEFAULT);
		}
		String pkey = dataObj.getPk();
		String data = dataObj.getData();
		dataObj.getPriority();
		
		String itemKey = "keyItem." + pkey;
		long start = System.currentTimeMillis();

		RhmqRKFData rkfData = new RhmqRKFData();
		rkfData.setId(itemKey);
		rkfData.setData(data);
		rkfData.setStartMillis(System.currentTimeMillis());
		// `int` arithmetic: 30 available seconds give 30000 ms.
		rkfData.setTimeoutMillis(this.availableSeconds * 1000);
		rkfData.setProducerName(getName());

		// Keyed by item key, so Kafka's default partitioner sends records with the same key to the
		// same partition.
		ProducerRecord<String, String> record = new ProducerRecord<String, String>(
				topicName, itemKey, gson.toJson(rkfData));

		try {

			// A held lock means the record is not sent, counted or registered, yet the item key is
			// still returned.
			if (this.processingLock && isProcessing(itemKey)) {
				log.warn("task:" + itemKey+" is isProcessing. we will ignore this push request");
			} else {
				// `send` is asynchronous. `commit(1)` counts the record and flushes once more than
				// 1000 are pending or 5000 ms have passed since the last flush.
				this.producer.send(record);
				this.commiter.commit(1);
				
				if(callbackCache) {
					
					// An existing entry is kept as is, so a repeated push of the same key does not
					// reset its state.
					if (!this.resultMap.containsKey(itemKey)) {
						// add item to resultMap
						RhmqResult result = new RhmqResult();
						result.setExecuteState(RhmqResult.EXECUTE_STATE.NONE);
						this.resultMap.put(itemKey, result);
					}
					
				}

				long end = System.currentTimeMillis();
				log.info("push to task queue! task:" + data + " taskId:"
						+ itemKey + " qtime:" + (end - start));
			}

			return itemKey;

		} catch (KeeperException e) {
			log.error("kfkProducer lock key error   " + e);
			throw new RhmqException(e);
		} catch (InterruptedException e) {
			log.error("kfkProducer lock key error   " + e);
			throw new RhmqException(e);
		}

	}

	private void listenResult() {

		this.callbackConsumer = initConsumer();
		Thread kafkaPubsubServer = new Thread(new Runnable() {
			@Override
			public void run() {
				log.info("kafka  producer callback["+callbackTopic+"] start!");
				while(running.get()) {

					// Blocks up to 5000 ms, so the `running` flag is rechecked at least that
					// often.
					ConsumerRecords<String, String> records = callbackConsumer.poll(POLL_TIMEOUT_MS);
					// Offsets are committed right after the poll, before the records are handled.
					callbackConsumer.commitSync();
					log.error("kafka  producer callback["+callbackTopic+"] poll data size:"+records.count());
					if (records != null) {
						for (ConsumerRecord<String, String> record: records) {
							String key = record.key();
						
							log.info("callback key:"+key);
				
							RhmqResult result = new RhmqResult();
				
							// Only keys this instance is waiting on are marked. Since every
							// instance sees all callbacks, others are dropped, and the record
							// value is not read: any callback counts as success.
							if (null != key && key.length() > 0
									&& resultMap.containsKey(key)) {
								result.setExecuteState(RhmqResult.EXECUTE_STATE.SUCCESSFUL);
								resultMap.put(key, result);
							} else {
								log.debug(" not contain key, we will ignore this result. key:"+key);
							}
						}
					}
				}
				callbackConsumer.close();
			}
		});  

		kafkaPubsubServer.setName("KafkaPubsubServer-Daemon Thread");

		kafkaPubsubServer.start();

	}
	
	/**
	 * Batches `flush` calls for the shared producer, both from pushing threads and from its own
	 * one-second timer thread.
	 */
	private class ProducerCommiter {
		
		private AtomicInteger sendCount = new AtomicInteger(0);
		private KafkaProducer producer = null;				
		private long lastCommitTime = 0;
		
		private static final int commitIntervalMillis = 5000;
		private static final int commitBatchSize = 5000;
		
		
		public ProducerCommiter(KafkaProducer kafkaProducer) {
			this.producer = kafkaProducer;
		}
		
		public void commit(int increment) {
			int cached = sendCount.addAndGet(increment);
			// `lastCommitTime` starts at 0, so the first `commit(1)` flushes at once. After that,
			// pending sends flush once 5000 ms have passed.
			boolean timeFired = cached > 0 && (System.currentTimeMillis() - lastCommitTime > commitIntervalMillis);
			if(cached > 1000 || timeFired) {
				
				// Locking on the producer keeps a pushing thread and the timer thread from
				// flushing and resetting the count at the same time.
				synchronized(producer) {
					log.info( " producer commit!");
					producer.flush();		
					lastCommitTime = System.currentTimeMillis();
					sendCount.set(0);
				}
				
			}
		}
		
		public void start() {
			// Calling `commit(0)` every second lets the time rule flush pending sends even when no
			// new pushes arrive.
			Thread backgrundThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while(running.get()) {
						commit(0);
						try {
							Thread.currentThread();
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
							
			}); 
			backgrundThread.setName("ProducerCommiterBackgrundThread");
			backgrundThread.start();
		}		
		
		public void stop() {
			
		}
	}

}
