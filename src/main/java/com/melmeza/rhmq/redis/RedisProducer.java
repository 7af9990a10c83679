/*
 * Enqueues tasks in Redis for RedisConsumer and can wait for their results. push stores each
 * payload as JSON under an item key, then adds that key to the queue list. pushAndWait also
 * registers the key in resultMap first, then polls the map while a subscriber thread started by
 * start fills entries from callback-channel messages. Keys are derived from the data source name
 * exactly as the consumer derives them, and with processingLock on, a push is skipped while the
 * consumer holds that item's lock. start must run before any push; stop ends the subscriber loop
 * and closes storage.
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
import com.melmeza.rhmq.core.locker.RedisLocker;
import com.melmeza.rhmq.core.locker.RhLocker;
import com.melmeza.rhmq.core.producer.IProducer;
import com.melmeza.rhmq.redis.client.RhJedis;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPubSub;

public class RedisProducer implements IProducer {
	private static Logger log = Logger.getLogger(RedisProducer.class);

	private String callbackKey;
	private String queueKey;
	private String itemKeyPrefix;
	private String processingKey;
	/**
	 * Time-to-live in seconds applied to each item body and to the whole queue list; zero or less
	 * sets no expiry.
	 */
	private int availableSeconds;
	private boolean processingLock;
	private RhLocker locker;

	private String name = "";
	/**
	 * Keeps the subscriber thread reconnecting until stop clears it.
	 */
	private AtomicBoolean running = new AtomicBoolean(true);

	/**
	 * Maps item keys to results, for pushAndWait calls only. A NONE entry is added at push time
	 * and replaced when a callback arrives; callbacks for keys absent here are ignored.
	 */
	private ConcurrentHashMap<String, RhmqResult> resultMap = new ConcurrentHashMap<String, RhmqResult>();

	private RedisStorage storage;
	private static final long SUBSCRIBE_CONNECT_RECONNECT_TIME = 1000 * 3;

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
		if(null == getName() || getName().length()==0){
			setName(Utils.getLocalIP());
		}
		
		this.processingLock = ds.getProcessingLock();
		log.info("redisProducer load processingLock:"+processingLock);
		
		callbackKey = "order.callback." + consumerName;
		queueKey = "order.queue." + consumerName;
		itemKeyPrefix = queueKey + ".item.";
		processingKey = "order.processing." + consumerName;
		this.availableSeconds = availableSeconds;

		String server = ds.getServer();
		int database = ds.getDb();
		String password = ds.getPassword();
		storage = new RedisStorage();
		storage.init(server, database, password);

		if (rhLocker == null) {
			locker = new RedisLocker(storage);
		} else {
			locker = rhLocker;
		}
		
		// 拉取回调结果
		listenResult(callbackKey);

		log.info("Redis Producer started!");
	}

	@Override
	public RhmqResult pushAndWait(ProducerData data, long timeoutMillis) throws TimeoutException {
		// Any timeout up to and including 1000 ms is rejected outright.
		if (timeoutMillis <= 1000) {
			throw new InvalidParameterException(" timeoutMillis must greater than 1000 ms");
		}
		long start = System.currentTimeMillis();
		String itemKey = this.push(data, true);
		boolean done = false;
		boolean timeout = false;
		// Polls every 100 ms until a SUCCESSFUL result appears or the time runs out; with 5000 ms
		// that is about 50 checks.
		do {
			try  {
				Thread.currentThread();
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The listener marks every callback it keeps as SUCCESSFUL, so any callback published
			// for this key ends the wait.
			done = resultMap.containsKey(itemKey) && RhmqResult.EXECUTE_STATE.SUCCESSFUL.equals(resultMap.get(itemKey).getExecuteState());
			timeout = (System.currentTimeMillis() - start) > timeoutMillis;
		} while (!done && !timeout);
		if (timeout) {
			// The entry is dropped on timeout so that a late callback is ignored rather than left
			// in the map.
			resultMap.remove(itemKey);
			throw new TimeoutException();
		}
		RhmqResult result = new RhmqResult();
		if (done) {
			result = resultMap.get(itemKey);
			resultMap.remove(itemKey);
		}
		log.debug(" pushAndWait qtime:" + (System.currentTimeMillis() - start));
		return result;
	}

	@Override
	public String push(ProducerData data) {
		return push(data, false);
	}

	@Override
	public void push(List<ProducerData> dataList) {
		for (ProducerData data : dataList) {
			this.push(data);
		}
	}

	private String push(ProducerData dataObj, boolean callbackCache) {
		// Without a pk, the key is the MD5 of the data, so pushing identical data twice yields the
		// same item key: the body is overwritten and the queue holds the key twice.
		if (null == dataObj.getPk() || 0 == dataObj.getPk().length()) {
			String pkey = Utils.MD5(dataObj.getData());
			dataObj.setPk(pkey);
		}

		if (null == dataObj.getPriority()) {
			dataObj.setPriority(SimpleProducerAgent.PRIORITY.PRIORITY_DEFAULT);
		}
        String pkey = dataObj.getPk(); 
		String data = dataObj.getData(); 
		SimpleProducerAgent.PRIORITY priority = dataObj.getPriority();

		String itemKey = itemKeyPrefix + pkey;
		// A skipped push still returns the item key but adds no resultMap entry, so pushAndWait
		// then waits until its timeout.
		if (this.processingLock && this.isProcessing(pkey)) {
			log.warn("task:" + pkey + " is isProcessing. we will ignore this push request");
		} else {
			long start = System.currentTimeMillis();
			RhmqData info = new RhmqData();
			info.setData(data);
			info.setProducerName(getName());
			String json = gson.toJson(info);
			// The body is written before the key is queued so that a consumer popping the key can
			// read it.
			this.save(itemKey, json);
			// 是否缓存回调信息
			if (callbackCache) {
				// Registered before queueing so that a fast callback finds the key in resultMap
				// instead of being ignored.
				RhmqResult result = new RhmqResult();
				result.setExecuteState(RhmqResult.EXECUTE_STATE.NONE);
				this.resultMap.put(itemKey, result);
			}
			this.pushInQueue(itemKey, priority);
			log.info("push to task queue! taskId:" + itemKey + " data:" + json + " qtime:" + (System.currentTimeMillis() - start));
		}
		return itemKey;
	}

	private void pushInQueue(String itemKey, SimpleProducerAgent.PRIORITY priority) {
		RhJedis jedis = null;
		try {
			jedis = storage.getClient();
			// The consumer pops from the right. After lpush a and lpush b the list is [b, a] and a
			// comes first; an rpush of h makes it [b, a, h], so h is taken next, ahead of every
			// waiting item.
			if (priority == SimpleProducerAgent.PRIORITY.PRIORITY_HIGH) {
				jedis.rpush(queueKey, itemKey);
			} else {
				jedis.lpush(queueKey, itemKey);
			}
			// Each push renews the TTL of the entire queue list, not just of this entry.
			if (0 < availableSeconds) {
				jedis.expire(queueKey, availableSeconds);
			}
		} catch (Exception e) {
			log.error(e);
			// Errors reach the caller as RhmqException; if save fails, push stops before
			// pushInQueue, so nothing is queued.
			throw new RhmqException(e);
		} finally {
			storage.returnClient(jedis);
		}
	}

	private RhmqResult getRhmqResult(String rhResultStr) {
		RhmqResult result = gson.fromJson(rhResultStr, RhmqResult.class);
		return result;
	}

	private void save(String key, String data) {
		RhJedis jedis = null;
		try {
			jedis = storage.getClient();
			jedis.set(key, data);
			if (0 < availableSeconds) {
				jedis.expire(key, availableSeconds);
			}
		} catch (Exception e) {
			log.error(e);
			throw new RhmqException(e);
		} finally {
			storage.returnClient(jedis);
		}
	}

	private boolean isProcessing(String pkey) {
		// This is the same lock key that RedisConsumer.tryLock builds from the item key.
		String key = processingKey + "." + pkey;
		return locker.isLocked(key);
	}

	private void listenResult(final String callbackKey) {
		JedisPubSub listener = new JedisPubSub() {
			public void onMessage(String channel, String data) {
				log.debug(" on result:" + data);
				RhmqResult result = getRhmqResult(data);
				// Callbacks carry the RhmqData whose id the consumer set to the full item key,
				// which matches resultMap's keys.
				String taskId = result.getData().getId();
				if (resultMap.containsKey(taskId)) {
					result.setExecuteState(RhmqResult.EXECUTE_STATE.SUCCESSFUL);
					resultMap.put(taskId, result);
				} else {
					log.debug(" not contain key, we will ignore this result. key:" + taskId);
				}
			}

			public void onPMessage(String pattern, String channel, String message) {
			}

			public void onSubscribe(String channel, int subscribedChannels) {
			}

			public void onUnsubscribe(String channel, int subscribedChannels) {
			}

			public void onPUnsubscribe(String pattern, int subscribedChannels) {
			}

			public void onPSubscribe(String pattern, int subscribedChannels) {
			}
		};
		Thread redisPubsubServer = new Thread(new Runnable() {
			@Override
			public void run() {
				// subscribe blocks for as long as the subscription lasts. When it returns or
				// fails, the loop logs, waits 3 s and subscribes again while running stays true.
				while (running.get()) {
					RhJedis jedis = null;
					try {
						jedis = storage.getClient();
						jedis.subscribe(listener, callbackKey);
					} catch (Exception e) {
						storage.returnBrokenResource(jedis);
						log.error("Redis connect error!", e);
					} finally {
						try {
							storage.returnClient(jedis);
						} catch (Exception e) {
							log.error("return client error", e);
						}
					}
					log.error(String.format("==== redis server subscribe connect  error, we will reconnect at next %s ms", SUBSCRIBE_CONNECT_RECONNECT_TIME));
					try {
						Thread.sleep(SUBSCRIBE_CONNECT_RECONNECT_TIME);
					} catch (InterruptedException e) {
						log.error(e);
					}
				}
			}
		});
		redisPubsubServer.setName("RedisPubsubServer-Daemon Thread");
		redisPubsubServer.start();
		log.info("Redis pubsub service start!");
	}

	@Override
	public void stop() {
		this.running.set(false);
		// Clearing running first stops the subscriber from retrying once storage is closed.
		storage.destory();
	}

	public static void main(String[] args) {
	}
}
