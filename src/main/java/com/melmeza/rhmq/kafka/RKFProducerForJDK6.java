/*
 * Does the same task pushing on the older Kafka client, a ZooKeeper-based consumer connector and
 * the old `Producer`. `start` builds the producer and a callback consumer in a unique group, and
 * starts a single-thread executor that parses each callback record into an `RhmqResult`. That
 * result replaces the placeholder in the shared `resultMap`. `pushAndWait` pushes, stores a
 * placeholder object for the key, and polls until the object is swapped out or the timeout passes.
 * Sends go straight to the producer with no flush batching, and `push` never registers keys
 * itself.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.javaapi.producer.Producer;
import kafka.message.MessageAndMetadata;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

public class RKFProducerForJDK6 implements IProducer {
	private static Logger log = Logger.getLogger(RKFProducerForJDK6.class);
	private Producer<String, String> producer;
	private ConsumerConnector callbackConsumer;
	private RhLocker locker;
	private KafkaDataSource kfkDs;
	private int availableSeconds;
	private String processingKeyPref;
	private String callbackTopic;
	private String topicName;
	private boolean processingLock;
	private ExecutorService executor;
	private ConcurrentHashMap<String, RhmqResult> resultMap = new ConcurrentHashMap<String, RhmqResult>();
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
		// There is no type check, so a data source that is not a `KafkaDataSource` fails here with
		// a `ClassCastException`.
		kfkDs = (KafkaDataSource) ds;
		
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
		
		// Same naming as the newer producer: topic "orders" gives queue "order-queue-orders" and
		// callback "order-callback-orders".
		this.processingKeyPref = "/order-processing-" + consumerGroupName;
		this.callbackTopic = "order-callback-" + consumerTopic;
		this.topicName = "order-queue-" + consumerTopic;
		
		log.info("kafkaProducer start, groupName=" + consumerGroupName + ";  "
				+ "topic=" + this.topicName + "....");

		this.producer = (Producer<String, String>) initProducer();
		// Must come before `listenResult`, which opens its message stream on this connector.
		this.callbackConsumer = initConsumer();
		listenResult();

		// The lock is set up after the listener starts, but before `start` returns and any push
		// can use it.
		if(this.processingLock) {
			if(rhLocker==null) {
				this.locker = new ZkLocker(kfkDs);
			}else {
				this.locker = rhLocker;
			}
		}			

	}

	public ConsumerConnector initConsumer() {
		// set random group name to get all message
		String randomGroup = this.kfkDs.getConsumerGroupName()
				+ UUID.randomUUID().toString();

		Properties props = new Properties();
		props.put("zookeeper.connect", this.kfkDs.getZkConnIp());
		props.put("group.id", randomGroup);
		// ZooKeeper session timeout of 400 ms and sync time of 200 ms for the callback consumer's
		// group.
		props.put("zookeeper.session.timeout.ms", "400");
		props.put("zookeeper.sync.time.ms", "200");
		props.put("auto.commit.interval.ms", "1000");

		this.callbackConsumer = Consumer
				.createJavaConsumerConnector(new ConsumerConfig(props));

		return this.callbackConsumer;
	}

	public Producer<String, String> initProducer() {
		Properties producerProps = new Properties();
		producerProps.put("metadata.broker.list", this.kfkDs.getServer());
		producerProps.put("serializer.class",
				"kafka.serializer.StringEncoder");

		ProducerConfig config = new ProducerConfig(producerProps);

		Producer<String, String> producer = new Producer<String, String>(
				config);

		return producer;
	}

	private RhmqResult getRhmqResult(String message) {
		RhmqResult result = gson.fromJson((String) message,
				RhmqResult.class);
		return result;
	}

	private boolean isProcessing(String key) throws KeeperException,
			InterruptedException {
		String processingkey = this.processingKeyPref + "-" + key;
		return this.locker.isLocked(processingkey);
	}

	/**
	 * Shutting down the executor stops it taking new tasks; the listener task runs on the stream
	 * from the connector shut down just before.
	 */
	public void stop() {
		this.producer.close();
		this.callbackConsumer.shutdown();
		if (this.executor != null) {
			this.executor.shutdown();
		}
	}

	public RhmqResult pushAndWait(ProducerData dataObj, long timeoutMillis)
			throws TimeoutException {
		// If the key's lock is held, nothing was sent and the wait below runs to the timeout.
		String itemKey = push(dataObj);
		// polling _order-callback for result
		RhmqResult resultModel = new RhmqResult();

		log.info("--------producer callbackKey:" + itemKey);
		// Stored after the push. The listener only replaces keys already present, so this
		// placeholder is what lets a callback be recorded.
		this.resultMap.put(itemKey, resultModel);

		long start = System.currentTimeMillis();
		// Compares object identity: the loop ends once the listener puts a different object under
		// the key. With 500 ms it checks about five times.
		while (this.resultMap.get(itemKey) == resultModel
				&& System.currentTimeMillis() - start <= timeoutMillis) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Still the placeholder means no callback arrived in time. Otherwise the parsed result is
		// returned whatever its execute state.
		RhmqResult result = this.resultMap.remove(itemKey);
		if (result == resultModel) {
			throw new TimeoutException();
		}
		long end = System.currentTimeMillis();
		log.debug(" get result qtime:" + (end - start));

		return result;
	}

	private void listenResult() {
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		// Asks for one stream on the callback topic, which the single executor thread reads.
		topicCountMap.put(this.callbackTopic, 1);
		Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = this.callbackConsumer
				.createMessageStreams(topicCountMap);
		final List<KafkaStream<byte[], byte[]>> streams = consumerMap
				.get(this.callbackTopic);
		this.executor = Executors.newFixedThreadPool(1);

		this.executor.submit(new Runnable() {
			@Override
			public void run() {
				KafkaStream<byte[], byte[]> stream = streams.get(0);
				ConsumerIterator<byte[], byte[]> records = stream.iterator();

				// `hasNext` blocks until the next callback message arrives, so this loop runs for
				// the life of the stream.
				while (records.hasNext()) {
					MessageAndMetadata<byte[], byte[]> record = records.next();
					// Bytes are decoded with the platform default charset.
					String key = new String(record.key());
					String value = new String(record.message());

					// only the results that pushAndWait is waiting for
					resultMap.replace(key, getRhmqResult(value));
				}
			}
		});
	}

	public void push(List<ProducerData> dataList) {
		for (ProducerData data : dataList) {
			this.push(data);
		}
	}

	public String push(ProducerData dataObj) {
		// add md5 key to the data
		if (null == dataObj.getPk() || 0 == dataObj.getPk().length()) {
			// Same key rule as the newer producer: a blank pk becomes the MD5 of the data, so
			// equal payloads share one item key.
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
		// `int` arithmetic: `availableSeconds` × 1000, so 30 gives 30000.
		rkfData.setTimeoutMillis(this.availableSeconds * 1000);
		rkfData.setProducerName(getName());

		KeyedMessage<String, String> record = new KeyedMessage<String, String>(
				topicName, itemKey, gson.toJson(rkfData));

		try {
			// A held lock skips the send, but the item key is still returned to the caller.
			if (this.processingLock && isProcessing(itemKey)) {
				log.warn("task:" + itemKey+" is isProcessing. we will ignore this push request");
			} else {
				this.producer.send(record);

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

}
