/*
 * Runs the same task-consuming pipeline on the older ZooKeeper-based high-level Kafka consumer and
 * producer API. start derives the queue, callback and lock-key names from the data source, builds
 * a consumer connector, a producer and, when processing locks are on, a locker, then doWork opens
 * one message stream on the queue topic and runs a ConsumerBackgroundProcessor for it on a
 * one-thread executor. The processor iterates the stream, decodes key and value bytes, and applies
 * the parse, expiry, lock and dispatch steps before queueing a BaseTask on the worker pool.
 * successfulCallback and failingCallback publish results keyed by task id, and stop clears isRun,
 * shuts the connector down to end iteration, waits for the processor, then closes the producer and
 * executor.
 */
package com.melmeza.rhmq.kafka;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melmeza.rhmq.Utils;
import com.melmeza.rhmq.api.KafkaDataSource;
import com.melmeza.rhmq.core.RhmqData;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.consumer.ConsumerAgent;
import com.melmeza.rhmq.core.consumer.IConsumer;
import com.melmeza.rhmq.core.executer.BaseTask;
import com.melmeza.rhmq.core.executer.IExecuter;
import com.melmeza.rhmq.core.locker.RhLocker;
import com.melmeza.rhmq.core.locker.ZkLocker;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class RKFConsumerForJDK6 implements IConsumer {
    private static Logger log = Logger.getLogger(RKFConsumerForJDK6.class);
    private KafkaDataSource kfkDs;
    private ConsumerAgent consumerAgent;
    private Producer<String, String> producer;
    private ConsumerConnector kfkConsumer;
    private ZooKeeper zookeeper;
    private int processingLockMaxSeconds = 60 * 2;
    private RhLocker locker;
    private ExecutorService executor;
    private AtomicBoolean isRun = new AtomicBoolean(false);
    private AtomicBoolean backgroundProcessorIsRun = new AtomicBoolean(false);

    /**
     * 防止同一条数据正在被处理的 lock pref
     */
    private String processingKeyPref;
    private String callbackTopic;
    private String topicName;
    /**
     * 是否对正在处理的数据加锁
     */
    private boolean processingLock;

    private static final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
    private String name = "";

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void start(TaskDataSource ds, ConsumerAgent consumerAgent, RhLocker rhLocker) {
        // No type check here: a data source that is not a KafkaDataSource fails with
        // ClassCastException.
        kfkDs = (KafkaDataSource) ds;

        if (null == getName() || 0 == getName().length()) {
            setName(Utils.getLocalIP());
        }

        String consumerGroupName = kfkDs.getConsumerGroupName();
        String consumerTopic = kfkDs.getName();
        processingLock = kfkDs.getProcessingLock();

        log.info("kafkaConsumer load processingLock:" + processingLock);

        if ((null == consumerTopic) || (0 == consumerTopic.length()) || (null == consumerGroupName)
                || (0 == consumerGroupName.length())) {
            throw new InvalidParameterException("consumerName and consumerGroupName can not be null");
        } else {
            // Same naming as the other consumer: topic "pay" gives queue "order-queue-pay",
            // callback "order-callback-pay", and group "g1" gives lock keys
            // "/order-processing-g1-<key>".
            this.processingKeyPref = "/order-processing-" + consumerGroupName;
            this.callbackTopic = "order-callback-" + consumerTopic;
            this.topicName = "order-queue-" + consumerTopic;

            log.info("kafkaConsumer start, groupName=" + consumerGroupName + ";  " + "topic=" + this.topicName + "....");
            // The connector must exist before doWork, which creates its message streams.
            kfkConsumer = initConsumer();
            producer = initProducer();
            // 创建ZooKeeper连接

            if (processingLock) {
                try {
                    // On IOException zookeeper stays null and the error is only logged.
                    zookeeper = new ZooKeeper(kfkDs.getZkConnIp(), kfkDs.getZkSeesionTimeOutMillies(), new Watcher() {
                        public void process(WatchedEvent event) {
                            System.out.println(event);
                        }
                    });
                } catch (IOException e) {
                    log.info("kfkConsumer init error!  zk create error");
                }

                // 是否人为注入locker
                if (rhLocker == null) {
                    locker = new ZkLocker(zookeeper);
                } else {
                    locker = rhLocker;
                }
            }

            // Set before doWork because run() reads consumerAgent at once.
            this.consumerAgent = consumerAgent;
            doWork();
        }
    }

    public ConsumerConnector initConsumer() {
        Properties props = new Properties();
        // The group coordinates through ZooKeeper rather than the brokers, so the connector needs
        // the ZooKeeper address, not the server list.
        props.put("zookeeper.connect", kfkDs.getZkConnIp());
        props.put("group.id", kfkDs.getConsumerGroupName());
        // 400 ms session timeout for the connector's own ZooKeeper session, independent of the
        // data source timeout used for the locker connection.
        props.put("zookeeper.session.timeout.ms", "400");
        props.put("zookeeper.sync.time.ms", "200");
        // No manual commit is made in this class; offsets rely on the connector's own commit
        // settings, with this interval between commits.
        props.put("auto.commit.interval.ms", "1000");
        // Also stored in the field, so the return value and kfkConsumer are the same object.
        kfkConsumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(props));
        return kfkConsumer;
    }

    public Producer<String, String> initProducer() {
        Properties producerProps = new Properties();
        producerProps.put("metadata.broker.list", kfkDs.getServer());
        producerProps.put("serializer.class", "kafka.serializer.StringEncoder");
        // Each callback send waits for the partition leader's acknowledgement.
        producerProps.put("request.required.acks", "1");
        ProducerConfig config = new ProducerConfig(producerProps);
        Producer<String, String> producer = new Producer<String, String>(config);
        return producer;
    }

    public void stop() {
        isRun.set(false);
        // ends the stream iterator that the background processor is blocked in
        kfkConsumer.shutdown();
        // Waits until the processor leaves its pass, which happens once shutdown ends the stream
        // iteration.
        while (backgroundProcessorIsRun.get()) {
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        producer.close();
        if (executor != null) {
            executor.shutdown();
        }

        try {
            if (!executor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                log.error("Timed out waiting for consumer threads to shut down, exiting uncleanly");
            }
        } catch (InterruptedException e) {
            log.error("Interrupted during shutdown, exiting uncleanly");
        }
    }

    /**
     * start background processor
     */
    public void doWork() {

        isRun.set(true);

        final RKFConsumerForJDK6 consumer = this;
        String threadName = "Kafka-Consumer-Daemon Thread";

        Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
        // Requests one stream for the queue topic, so at most one processor runs.
        topicCountMap.put(this.topicName, 1);

        Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = kfkConsumer.createMessageStreams(topicCountMap);

        List<KafkaStream<byte[], byte[]>> streams = consumerMap.get(this.topicName);

        // Pool size 1 matches the single requested stream.
        executor = Executors.newFixedThreadPool(1);
        for (final KafkaStream stream : streams) {
            executor.submit(new ConsumerBackgroundProcessor(consumer, kfkConsumer, stream), threadName);
        }
    }

    private void callback(RhmqResult result) {

        result.setConsumerName(Utils.getLocalIP());
        String feedback = result.getId();
        KeyedMessage<String, String> proRecord = new KeyedMessage<String, String>(callbackTopic, feedback,
                gson.toJson(result));
        log.info("-------------consumer callbackKey:" + feedback);
        producer.send(proRecord);
    }

    public void successfulCallback(RhmqData data) {
        RhmqResult result = new RhmqResult();
        result.setData(data);
        result.setExecuteState(RhmqResult.EXECUTE_STATE.SUCCESSFUL);
        callback(result);
    }

    public boolean tryLock(String itemKey, int lockMaxSeconds) {
        String key = processingKeyPref + "-" + itemKey;
        return locker.tryLock(key, lockMaxSeconds, TimeUnit.SECONDS);
    }

    public void unLock(String taskId) {
        String key = processingKeyPref + "-" + taskId;
        locker.unlock(key);
    }

    public void failingCallback(RhmqData data, String error) {
        RhmqResult result = new RhmqResult();
        result.setData(data);
        result.setExecuteState(RhmqResult.EXECUTE_STATE.FAILED);
        result.setError(error);

        callback(result);
    }

    public boolean processingLock() {
        return processingLock;
    }

    protected class ConsumerBackgroundProcessor implements Runnable {

        private ConsumerConnector kfkConsumer;
        private RKFConsumerForJDK6 consumer;
        private KafkaStream stream;

        public ConsumerBackgroundProcessor(KafkaStream stream) {
            this.stream = stream;
        }

        public ConsumerBackgroundProcessor(RKFConsumerForJDK6 consumer, ConsumerConnector kfkConsumer,
                KafkaStream stream) {
            this.kfkConsumer = kfkConsumer;
            this.consumer = consumer;
            this.stream = stream;
        }

        public void run() {

            // The worker pool check is made before each pass over the stream iterator.
            while (isRun.get()) {
                // 如果执行线程已满，等待
                if (!consumerAgent.getWorkerAgent().isFull()) {
                    backgroundProcessorIsRun.set(true);
                    try {
                        // hasNext blocks until a message arrives or the connector shuts down, so
                        // the inner loop keeps consuming without rechecking isFull.
                        ConsumerIterator<byte[], byte[]> records = stream.iterator();

                        if (records != null) {
                            while (records.hasNext()) {

                                MessageAndMetadata<byte[], byte[]> record = records.next();
                                // Bytes are decoded with the platform default charset.
                                String key = new String(record.key());
                                String value = new String(record.message());
                                consumeRecord(key, value);
                            }
                        }
                    } catch (Exception e) {
                        log.error("ConsumerBackgroundProcessor ERROR", e);
                    }
                    backgroundProcessorIsRun.set(false);

                } else {
                    // 等待50ms
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {

                        log.error(e);
                    }
                }
            }
        }

        public void consumeRecord(String key, String value) {
            log.info("consume task.....   key:" + key + "  vlaue:" + value);
            // A value that is not valid JSON throws here; the exception reaches run()'s catch and
            // ends that pass over the stream.
            RhmqRKFData data = gson.fromJson(value, RhmqRKFData.class);

            // Records with a missing or empty payload string are dropped.
            if ((null == data) || (null == data.getData()) || (0 >= data.getData().length())) {
                log.info("kafkaConsumer can not transfer data.");
            } else if (!isTimeout(key, data)) {

                // The message key becomes the task id used for executer lookup, locking and
                // callbacks.
                data.setId(key);

                String msgData = data.getData();

                if (msgData != null) {
                    if (!processingLock) {
                        consume(data);
                    } else if (tryLock(key, processingLockMaxSeconds)) {
                        consume(data);
                    } else {
                        log.info("task is processing, we ignore it. task id:" + key);
                    }
                }
            }

        }

        public void consume(RhmqRKFData data) {

            String taskId = data.getId();

            // Executers are looked up by task id; only the first registered one is used.
            List<IExecuter> list = consumerAgent.getExecuter(taskId);
            if ((null == list) || (0 == list.size())) {
                log.error(" no executer register for task:" + taskId);

            } else {

                IExecuter executer = list.get(0);
                BaseTask task = new BaseTask(data, executer);
                // The progress handler receives the outer consumer for callbacks and unlocking.
                task.setProgressHandler(new RKFProgressCallback(task, consumer));
                consumerAgent.getWorkerAgent().addTask(task);
            }
        }

        /**
         * 判断是否超时，是否需要进行消费, 如果超时去掉锁
         */
        private boolean isTimeout(String key, RhmqRKFData rkfData) {

            long startMillis = rkfData.getStartMillis();
            long timeoutMillis = rkfData.getTimeoutMillis();
            // Example: startMillis 1000, timeoutMillis 5000 and current time 7000 gives 6000 >
            // 5000, so expired; an elapsed time equal to the timeout is still live.
            if ((System.currentTimeMillis() - startMillis) > timeoutMillis) {

                // Releases the key's lock so an expired task does not keep it until the lease
                // ends.
                if (consumer.processingLock()) {
                    consumer.unLock(key);
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
