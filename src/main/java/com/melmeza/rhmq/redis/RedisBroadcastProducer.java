/*
 * Publishes tasks to a Redis pub/sub channel named CHANNEL_PREFIX plus the data source name, for
 * RedisBroadcastConsumer instances subscribed to that channel. start validates the source and
 * opens a RedisStorage, so it must run before push. push fills in a missing pk and priority,
 * publishes the data and producer name as JSON, and returns an id built from the prefix and pk.
 * pushAndWait logs an error and returns null, and stop destroys the storage.
 */
package com.melmeza.rhmq.redis;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melmeza.rhmq.Utils;
import com.melmeza.rhmq.api.ProducerData;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.RhmqData;
import com.melmeza.rhmq.core.RhmqException;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.TimeoutException;
import com.melmeza.rhmq.core.locker.RhLocker;
import com.melmeza.rhmq.core.producer.IProducer;
import com.melmeza.rhmq.redis.client.RhJedis;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * 基于 BROADCAST 模式的生产者
 */
public class RedisBroadcastProducer implements IProducer {
    private static Logger log = Logger
            .getLogger(RedisBroadcastProducer.class);
    /**
     * Shared with the consumer, which builds its channel from it and treats messages starting with
     * it as storage keys.
     */
    public final static String CHANNEL_PREFIX = "rhmq_channel_";
    private String channelKey;
    private int availableSeconds = 60;
    private String name = "";
    private AtomicBoolean running = new AtomicBoolean(true);
    private RedisStorage storage;
    private static final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void start(TaskDataSource ds, int availableSeconds, RhLocker rhLocker) {
        String consumerName = ds.getName();
        if (null == consumerName || consumerName.length() == 0) {
            throw new InvalidParameterException("dsName can not be null");
        }
        if (null == getName() || getName().length() == 0) {
            this.setName(Utils.getLocalIP());
        }
        // Consumers reach this channel only if they start with the same source name.
        channelKey = RedisBroadcastProducer.CHANNEL_PREFIX + consumerName;
        String server = ds.getServer();
        int database = ds.getDb();
        String password = ds.getPassword();
        storage = new RedisStorage();
        storage.init(server, database, password);
        log.info("Redis Producer started!");
    }

    @Override
    public RhmqResult pushAndWait(ProducerData data, long timeoutMillis) throws TimeoutException {
        // Always returns null, so callers get no result object in broadcast mode.
        log.error("in broadcast model pushAndWait not implements yet!");
        return null;
    }

    @Override
    public String push(ProducerData data) {
        return this.push(data, false);
    }

    @Override
    public void push(List<ProducerData> dataList) {
        for (ProducerData data : dataList) {
            this.push(data);
        }
    }

    // 发布消息到频道
    private String push(ProducerData dataObj, boolean callbackCache) {
        // A missing pk becomes the MD5 of the data, so identical data gives the same returned id.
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
        // For pk "ab12" the returned id is "rhmq_channel_ab12"; push only publishes and stores
        // nothing under this key.
        String itemKey = RedisBroadcastProducer.CHANNEL_PREFIX + pkey;
        long start = System.currentTimeMillis();
        RhmqData info = new RhmqData();
        // The published JSON carries only the data and producer name, not the pk, so consumers set
        // their task id from the message text.
        info.setData(data);
        info.setProducerName(this.getName());
        String json = gson.toJson(info);
        RhJedis jedis = null;
        try {
            jedis = storage.getClient();
            jedis.publish(channelKey, json);
        } catch (Exception e) {
            log.error(e);
            throw new RhmqException(e);
        } finally {
            storage.returnClient(jedis);
        }
        log.info("publish taskId:" + itemKey + " data:" + json + " qtime:"
                + (System.currentTimeMillis() - start));
        return itemKey;
    }

    @Override
    public void stop() {
        // Cleared here, and storage is destroyed without waiting for pushes in progress.
        this.running.set(false);
        storage.destory();
    }

    public static void main(String[] args) {

    }
}
