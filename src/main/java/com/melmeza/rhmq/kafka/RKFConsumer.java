/*
 * Consumes task messages from a Kafka topic on one background thread and queues them as tasks on
 * the consumer agent's worker pool, publishing results to a callback topic. start validates the
 * data source, derives the queue, callback and lock-key names, builds a Kafka consumer and
 * producer, and, when processing locks are enabled, a locker; doWork then launches
 * ConsumerBackgroundProcessor. The processor polls while isRun is true and the worker pool has
 * room, commits offsets asynchronously, then parses each record, drops empty or expired ones,
 * optionally takes a per-key lock and queues a BaseTask. successfulCallback and failingCallback
 * publish an RhmqResult keyed by task id, and stop clears isRun, wakes the poll, waits for the
 * processor to go idle, then closes both clients.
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class RKFConsumer implements IConsumer {
    private static Logger log = Logger.getLogger(RKFConsumer.class);
    // poll 的超时时间(ms为单位)
    private static long POLL_TIMEOUT_MS = 60000 * 1;

    private KafkaDataSource kfkDs;
    private ConsumerAgent consumerAgent;
    private KafkaProducer<String, String> producer;
    private KafkaConsumer<String, String> kfkConsumer;
    private ZooKeeper zookeeper;
    /**
     * Lock lease in seconds (120) passed to tryLock for each record when processingLock is on.
     */
    private int processingLockMaxSeconds = 60 * 2;
    private RhLocker locker;
    /**
     * isRun keeps the poll loop going; backgroundProcessorIsRun is true only during one
     * poll-and-dispatch pass, and stop() spins on it before closing the clients.
     */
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

    /**
     * Shared by the poll thread, to parse RhmqRKFData, and by the callbacks, to serialize
     * RhmqResult.
     */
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
        // Only data sources typed "kafka" are handled; any other type just logs an error, and no
        // thread is started.
        if ("kafka".equals(ds.getType())) {
            kfkDs = (KafkaDataSource) ds;
            // An unset or empty name falls back to the local IP; the name appears only in debug
            // log lines.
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
                // Derived names: with topic "pay" and group "g1" the queue is "order-queue-pay",
                // the callback topic "order-callback-pay" and lock keys look like
                // "/order-processing-g1-<recordKey>".
                this.processingKeyPref = "/order-processing-" + consumerGroupName;
                this.callbackTopic = "order-callback-" + consumerTopic;
                this.topicName = "order-queue-" + consumerTopic;

                log.info("kafkaConsumer start, groupName=" + consumerGroupName + ";  topic=" + this.topicName);
                log.info(" topicName:" + topicName);
                log.info("\tcallbackTopicName:" + callbackTopic);

                // Both clients must exist before doWork, because the poll thread uses kfkConsumer
                // straight away and the callbacks use producer.
                kfkConsumer = initConsumer();
                producer = initProducer();

                // 创建ZooKeeper连接
                if (processingLock) {
                    try {
                        // An IOException here is only logged, leaving zookeeper null.
                        zookeeper = new ZooKeeper(kfkDs.getZkConnIp(), kfkDs.getZkSeesionTimeOutMillies(),
                                new Watcher() {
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

                // Set before doWork because run() reads consumerAgent on its first iteration.
                this.consumerAgent = consumerAgent;
                doWork();
            }
        } else {
            log.error("the producer not kafka type");
        }
    }

    public KafkaConsumer<String, String> initConsumer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", kfkDs.getServer());
        props.put("group.id", kfkDs.getConsumerGroupName());
        // Offsets are committed manually by commitAsync in run(), right after a non-empty poll and
        // before its records are dispatched.
        props.put("enable.auto.commit", "false");
        props.put("auto.commit.interval.ms", "1000");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props);
        // Subscribes to the derived "order-queue-" topic, not to the raw data source name.
        consumer.subscribe(Collections.singletonList(this.topicName));
        return consumer;
    }

    public KafkaProducer<String, String> initProducer() {
        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", kfkDs.getServer());
        producerProps.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producerProps.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        KafkaProducer<String, String> producer = new KafkaProducer<String, String>(producerProps);
        return producer;
    }

    public void stop() {
        isRun.set(false);
        // wakeup makes a poll blocked on the other thread throw WakeupException, which run()
        // catches and logs; it then clears backgroundProcessorIsRun and sees isRun false.
        kfkConsumer.wakeup();

        while (backgroundProcessorIsRun.get()) {
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Closed only after the poll thread is idle, since KafkaConsumer must not be used from two
        // threads at once.
        kfkConsumer.close();
        producer.close();
    }

    /**
     * start background processor
     */
    public void doWork() {

        isRun.set(true);

        final RKFConsumer consumer = this;
        String threadName = "Kafka-Consumer-Daemon Thread";
        // Exactly one poll thread per consumer instance.
        Thread kfkThread = new Thread(new ConsumerBackgroundProcessor(consumer, kfkConsumer), threadName);
        kfkThread.start();
        log.info("KafkaConsumer started!");
    }

    private void callback(RhmqResult result) {

        // The consumer name in a result is always the local IP, not getName().
        result.setConsumerName(Utils.getLocalIP());
        String feedback = result.getId();
        // Keyed by the task id, which consumeRecord took from the Kafka record key, with the whole
        // result as JSON.
        ProducerRecord<String, String> proRecord = new ProducerRecord<String, String>(callbackTopic, feedback,
                gson.toJson(result));
        log.info("consumer callbackKey:" + feedback + "  callbackTopic:" + callbackTopic);
        // send is asynchronous; the returned future is not waited on.
        producer.send(proRecord);
    }

    public void successfulCallback(RhmqData data) {
        RhmqResult result = new RhmqResult();
        result.setData(data);
        result.setExecuteState(RhmqResult.EXECUTE_STATE.SUCCESSFUL);
        callback(result);
    }

    public boolean tryLock(String itemKey, int lockMaxSeconds) {
        // Same key shape as unLock, so a lock taken for record key "42" is released by
        // unLock("42").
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

        private KafkaConsumer<String, String> kfkConsumer;
        private RKFConsumer consumer;

        public ConsumerBackgroundProcessor(RKFConsumer consumer, KafkaConsumer<String, String> kfkConsumer) {
            this.kfkConsumer = kfkConsumer;
            this.consumer = consumer;
        }

        public void run() {

            // Loop runs until stop() clears isRun; each pass either polls once or sleeps.
            while (isRun.get()) {
                // 如果执行线程已满，等待
                if (!consumerAgent.getWorkerAgent().isFull()) {
                    backgroundProcessorIsRun.set(true);
                    try {

                        log.debug(String.format("kafka consumer:%s start poll!", this.consumer.getName()));

                        ConsumerRecords<String, String> records = this.kfkConsumer.poll(POLL_TIMEOUT_MS);

                        log.debug(String.format("kafka consumer:%s data size:%d", this.consumer.getName(),
                                records.count()));

                        // Offsets are committed only when the poll returned records.
                        if (records != null && records.count() > 0) {

                            kfkConsumer.commitAsync();

                            for (Iterator iterator = records.iterator(); iterator.hasNext();) {
                                ConsumerRecord<String, String> record = (ConsumerRecord) iterator.next();
                                consumeRecord(record);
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

        public void consumeRecord(ConsumerRecord<String, String> record) {
            log.info("consume task.....   key:" + record.key() + "  vlaue:" + record.value() + "   offset:"
                    + record.offset());
            String dataStr = record.value();
            // Values not starting with "{" are logged as bad format and skipped without parsing.
            if (dataStr.startsWith("{")) {
                RhmqRKFData data = gson.fromJson(record.value(), RhmqRKFData.class);

                // A record whose payload string is missing or empty is dropped.
                if ((null == data) || (null == data.getData()) || (0 >= data.getData().length())) {
                    log.info("kafkaConsumer can not transfer data.");
                } else if (!isTimeout(record.key(), data)) {

                    // The record key becomes the task id, replacing any id in the JSON; executer
                    // lookup, lock keys and callback keys all use it.
                    data.setId(record.key());

                    String value = data.getData();

                    if (value != null) {
                        if (!processingLock) {
                            consume(data);
                        } else if (tryLock(record.key(), processingLockMaxSeconds)) {
                            consume(data);
                        } else {
                            log.info("task is processing, we ignore it. task id:" + record.key());
                        }
                    }
                } else {
                    // 过滤已经超时的数据
                    log.info("data expired, we will ignore!");
                }
            } else {
                log.warn("error data format:" + dataStr);
            }
        }

        public void consume(RhmqRKFData data) {

            String taskId = data.getId();

            // Executers are looked up by task id and only the first one is used.
            List<IExecuter> list = consumerAgent.getExecuter(taskId);
            if ((null == list) || (0 == list.size())) {
                log.error(" no executer register for task:" + taskId);

            } else {

                IExecuter executer = list.get(0);
                BaseTask task = new BaseTask(data, executer);
                // The progress handler gets the outer consumer so it can reach the callbacks and
                // lock methods.
                task.setProgressHandler(new RKFProgressCallback(task, consumer));
                consumerAgent.getWorkerAgent().addTask(task);
            }
        }

        /**
         * 判断是否超时，是否需要进行消费, 如果超时去掉锁
         */
        private boolean isTimeout(String key, RhmqRKFData rkfData) {

            // Example: startMillis 1000 and timeoutMillis 5000 at current time 7000 gives 6000 >
            // 5000, so the record is expired; exactly 5000 still counts as live.
            long startMillis = rkfData.getStartMillis();
            long timeoutMillis = rkfData.getTimeoutMillis();
            if ((System.currentTimeMillis() - startMillis) > timeoutMillis) {

                // An expired record's lock is released so the key is not left held for the rest of
                // its lease.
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
