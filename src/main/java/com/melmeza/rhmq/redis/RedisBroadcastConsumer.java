/*
 * Receives broadcast tasks from a Redis pub/sub channel named CHANNEL_PREFIX plus the data source
 * name, the same name RedisBroadcastProducer publishes to. start validates the source, opens a
 * RedisStorage and starts a background thread that subscribes only while the worker agent is not
 * full. Each message is turned into RhmqData, possibly by reading a stored value, and handed to
 * the worker agent as a BaseTask for the first executer registered for its id. Success, failure
 * and unlock callbacks do nothing and processingLock reports false.
 */
package com.melmeza.rhmq.redis;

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
import com.melmeza.rhmq.redis.client.RhJedis;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPubSub;

/**
 * redis 广播模式订阅者
 */
public class RedisBroadcastConsumer implements IConsumer {
    private static Logger log = Logger
            .getLogger(RedisBroadcastConsumer.class);
    /**
     * Built as CHANNEL_PREFIX plus the source name, the same formula the producer uses, so both
     * sides meet on one channel.
     */
    private String channelKey;
    private ConsumerAgent consumerAgent;
    private RedisStorage storage;
    /**
     * Keeps the background loop alive; doWork sets it and stop clears it.
     */
    private AtomicBoolean isRun = new AtomicBoolean(false);
    private AtomicBoolean backgroundProcessorIsRun = new AtomicBoolean(
            false);
    private static final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
    /**
     * Read from the data source and logged in start.
     */
    private boolean processingLock;
    private String name = "";

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void start(TaskDataSource ds, ConsumerAgent consumerAgent,
                      RhLocker rhLocker) throws InvalidParameterException {
        String consumerName = ds.getName();
        if (null == consumerName || consumerName.length() == 0) {
            throw new InvalidParameterException("dsName can not be null");
        }
        // Only an unset name is replaced with the local IP.
        if (null == getName() || 0 == getName().length()) {
            this.setName(Utils.getLocalIP());
        }
        this.consumerAgent = consumerAgent;
        this.processingLock = ds.getProcessingLock();
        log.info("RedisConsumer load processingLock:"
                + processingLock);
        channelKey = RedisBroadcastProducer.CHANNEL_PREFIX + consumerName;
        String server = ds.getServer();
        int database = ds.getDb();
        String password = ds.getPassword();
        storage = new RedisStorage();
        storage.init(server, database, password);
        // The listener runs on its own thread, so start returns once that thread is launched.
        this.doWork();
    }

    @Override
    public void stop() {
        // The loop checks isRun only between listen calls, so it ends after the current
        // subscription returns; storage is destroyed after the wait.
        this.isRun.set(false);
        while (backgroundProcessorIsRun.get()) {
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (null != storage) {
            storage.destory();
        }
    }

    public void doWork() {
        this.isRun.set(true);
        RedisBroadcastConsumer consumer = this;
        String threadName = "Redis-Consumer-Daemon Thread";
        Thread redisConsumer = new Thread(
                new ListenerBackgroundProcessor(consumer),
                threadName);
        redisConsumer.start();
    }

    @Override
    public void successfulCallback(RhmqData data) {
        // do nothing
    }

    @Override
    public void failingCallback(RhmqData data, String errorMsg) {
        // do nothing
    }

    @Override
    public boolean processingLock() {
        // Always false, so this consumer reports that it keeps no processing locks.
        return false;
    }

    @Override
    public void unLock(String taskId) {
        // do nothing
    }

    protected class ListenerBackgroundProcessor implements Runnable {
        RedisBroadcastConsumer consumer;

        public ListenerBackgroundProcessor(
                RedisBroadcastConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public void run() {
            while (isRun.get()) {
                try {
                    // 工作线程未满时才订阅
                    if (false == consumerAgent.getWorkerAgent().isFull()) {
                        listen();
                    } else {
                        // While workers are full the thread rechecks every 50 ms; any exception is
                        // logged and the loop retries at once.
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    log.error("consumer error", e);
                }
            }
        }

        private void listen() {
            RhJedis jedis = null;
            try {
                jedis = storage.getClient();
                JedisPubSub listener = new RedisSubscribeListener();
                // Jedis subscribe blocks this thread while subscribed, and messages reach the
                // listener on this same thread.
                jedis.subscribe(listener, channelKey);
            } catch (Exception e) {
                // A failed connection is handed back as broken; the finally block also hands the
                // client back in every case.
                storage.returnBrokenResource(jedis);
                log.error("Redis connect error!", e);
            } finally {
                try {
                    storage.returnClient(jedis);
                } catch (Exception e) {
                    log.error("return client error", e);
                }
            }
        }
    }

    /**
     * 监听订阅消息
     */
    protected class RedisSubscribeListener extends JedisPubSub {
        @Override
        public void onMessage(String channel, String dataStr) {
            RhmqData result = parseData(dataStr);
            // Empty messages and messages whose data resolves to empty are dropped here.
            if (null != result) {
                this.consume(result);
            }
        }

        // 解析生产者消息
        private RhmqData parseData(String data) {
            RhmqData result = null;
            if (null != data && 0 != data.length()) {
                // A message starting with the prefix is a key: its stored value is parsed as JSON
                // if it starts with a brace, or else used as raw data, and the key becomes the id.
                if (data.startsWith(RedisBroadcastProducer.CHANNEL_PREFIX)) {
                    String value = storage.get(data);
                    if (null != value && value.startsWith("{")) {//json字符串
                        result = gson.fromJson(value, RhmqData.class);
                        result.setId(data);//把生产者的key设置为id
                    } else {
                        result = new RhmqData();
                        result.setId(data);
                        result.setData(value);
                    }
                } else if (data.startsWith("{")) {//json字符串
                    result = gson.fromJson(data, RhmqData.class);
                    result.setId(data);
                } else {
                    result = new RhmqData();
                    result.setData(data);
                    result.setId(data);
                }
                // Example: a published JSON with no data field parses to null data and is skipped
                // with a warning.
                if (result.getData() == null || 0 == result.getData().length()) {
                    log.warn("order id is deleted or expired:"
                            + data + "");
                    return null;
                }
            }
            return result;
        }

        // 转发给处理线程
        public void consume(RhmqData info) {
            String taskId = info.getId();
            List<IExecuter> list = consumerAgent
                    .getExecuter(taskId);
            if (null != list && list.size() != 0) {
                IExecuter executer = list.get(0);
                BaseTask task = new BaseTask(info, executer);
                // The task goes to the worker pool; its fullness is what gates resubscribing
                // above.
                consumerAgent.getWorkerAgent().addTask(task);
            } else {
                log.error(" no executer register for task:" + taskId);
            }
        }
    }
}
