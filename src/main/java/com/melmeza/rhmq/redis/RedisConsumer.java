/*
 * Pulls task ids from a Redis list, turns each one into an RhmqData and hands it to the worker
 * pool, then publishes the outcome on a callback channel. start derives every Redis key from the
 * data source name and opens storage and the locker. Only then does it launch the background
 * thread, since that thread reads all of them. The thread pops ids with BRPOP, loads and deletes
 * each item body, and, if enabled, takes a per-item processing lock. It wraps the task with a
 * RedisProgressCallback, which later calls successfulCallback or failingCallback and unLock. stop
 * clears isRun and waits for the current take to finish before closing storage.
 */
package com.melmeza.rhmq.redis;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melmeza.rhmq.Utils;
import com.melmeza.rhmq.core.RhmqData;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.consumer.ConsumerAgent;
import com.melmeza.rhmq.core.consumer.IConsumer;
import com.melmeza.rhmq.core.executer.BaseTask;
import com.melmeza.rhmq.core.executer.IExecuter;
import com.melmeza.rhmq.core.locker.RedisLocker;
import com.melmeza.rhmq.core.locker.RhLocker;
import com.melmeza.rhmq.redis.client.RhJedis;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RedisConsumer implements IConsumer {
	private static Logger log = Logger.getLogger(RedisConsumer.class);

	private String callbackKey;
	private String queueKey;
	private String itemKeyPrefix;
	private String processingKey;

	private ConsumerAgent consumerAgent;
	private RedisStorage storage;
	private RhLocker locker;
	/**
	 * Passed to the locker as the lock time limit in seconds when processingLock is on; otherwise
	 * the lock is released by unLock once the task reports progress or an error.
	 */
	private int processingLockMaxSeconds = 120;

	/**
	 * Loop flag for the background thread: doWork sets it, stop clears it, and it is checked at
	 * the top of each loop pass.
	 */
	private AtomicBoolean isRun = new AtomicBoolean(false);
	// 后台单线程执行器的执行标识（只有当期检查完毕才会进行下一轮）
	private AtomicBoolean backgroundProcessorIsRun = new AtomicBoolean(false);
	private static final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
	/**
	 * Copied from the data source in start. When true, each popped item must win a lock under
	 * processingKey before it is queued for work, and the producer skips pushing keys whose lock
	 * is held.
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
	public void start(TaskDataSource ds, ConsumerAgent consumerAgent, RhLocker rhLocker) throws InvalidParameterException {
		String consumerName = ds.getName();
		if (null == consumerName || consumerName.length() == 0) {
			throw new InvalidParameterException("dsName can not be null");
		}

		// An empty name falls back to the local IP, which callback() stamps on every published
		// result as the consumer name.
		if (null == getName() || 0 == getName().length()) {
			setName(Utils.getLocalIP());
		}

		this.consumerAgent = consumerAgent;
		this.processingLock = ds.getProcessingLock();
		log.info("RedisConsumer load processingLock:" + processingLock);

		// These keys must match the ones RedisProducer.start builds for the same name; for name
		// "mail" they are order.callback.mail, order.queue.mail, order.queue.mail.item. and
		// order.processing.mail.
		callbackKey = "order.callback." + consumerName;
		queueKey = "order.queue." + consumerName;
		itemKeyPrefix = queueKey + ".item.";
		processingKey = "order.processing." + consumerName;

		String server = ds.getServer();
		int database = ds.getDb();

		String password = ds.getPassword();

		storage = new RedisStorage();
		storage.init(server, database, password);

		// A locker supplied by the caller wins; otherwise the lock lives in the same Redis
		// database as the queue.
		if (rhLocker == null) {
			locker = new RedisLocker(storage);
		} else {
			locker = rhLocker;
		}

		// Started last so the background thread never sees null storage, a null locker or null
		// keys.
		doWork();
	}

	@Override
	public void stop() {
		isRun.set(false);
		// Waits out an in-flight consumeFromQueue, which can block up to the 3-second BRPOP
		// timeout, so storage is not destroyed while a client is still in use.
		while (backgroundProcessorIsRun.get()) {
			try {
				Thread.currentThread();
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (null != storage) {
			storage.destory();
		}
	}

	/** 工作任务 */
	public void doWork() {
		isRun.set(true);
		RedisConsumer consumer = this;
		String threadName = "Redis-Consumer-Daemon Thread";
		Thread redisConsumer = new Thread(new ConsumerBackgroundProcessor(consumer), threadName);
		redisConsumer.start();
	}

	@Override
	public void successfulCallback(RhmqData data) {
		RhmqResult result = new RhmqResult();
		result.setData(data);
		result.setExecuteState(RhmqResult.EXECUTE_STATE.SUCCESSFUL);
		callback(result);
	}

	@Override
	public void failingCallback(RhmqData data, String error) {
		RhmqResult result = new RhmqResult();
		result.setData(data);
		result.setExecuteState(RhmqResult.EXECUTE_STATE.FAILED);
		result.setError(error);
		callback(result);
	}

	/**
	 * Publishes the result as JSON on the callback channel, where RedisProducer's listener matches
	 * it by data id. Failures are only logged, so a lost callback leaves a pushAndWait caller to
	 * time out.
	 */
	private void callback(RhmqResult result) {
		RhJedis jedis = null;
		try {
			jedis = storage.getClient();
			result.setConsumerName(getName());
			jedis.publish(callbackKey, gson.toJson(result));
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		} finally {
			storage.returnClient(jedis);
		}
	}

	public boolean tryLock(String itemKey, int lockMaxSeconds) {
		// The item key minus its prefix becomes the lock suffix: order.queue.mail.item.abc gives
		// order.processing.mail.abc, the same key RedisProducer.isProcessing checks for pk abc.
		String dataId = itemKey.split(itemKeyPrefix)[1];
		String key = processingKey + "." + dataId;
		boolean addLock = locker.tryLock(key, lockMaxSeconds, TimeUnit.SECONDS);
		log.debug("addlock consumer processingKey:" + key + " result:" + addLock);
		return addLock;
	}

	@Override
	public void unLock(String taskId) {
		// Rebuilds the lock key exactly as tryLock does, so taskId must be a full item key.
		String dataId = taskId.split(itemKeyPrefix)[1];
		String key = processingKey + "." + dataId;
		log.debug("remove lock consumer processingKey:" + key);
		locker.unlock(key);
	}

	@Override
	public boolean processingLock() {
		return processingLock;
	}

	protected class ConsumerBackgroundProcessor implements Runnable {
		RedisConsumer consumer;

		public ConsumerBackgroundProcessor(RedisConsumer consumer) {
			this.consumer = consumer;
		}

		@Override
		public void run() {
			long lastPrintLogTime = System.currentTimeMillis();
			while (isRun.get()) {
				try {
					// When the workers are full nothing is popped, so items stay in Redis; the 50
					// ms sleep keeps the loop from spinning.
					if (false == consumerAgent.getWorkerAgent().isFull()) {
						// Status logs are throttled to at most one per 10 s while consuming and
						// one per 30 s while busy, and both share one timestamp.
						if (System.currentTimeMillis() - lastPrintLogTime > 10 * 1000) {
							lastPrintLogTime = System.currentTimeMillis();
							log.debug(" rhmq Consumer Background Processor consumeFromQueue");
							consumerAgent.getWorkerAgent().printExecutingTask(0L);
						}
						consumeFromQueue();
					} else {
						if (System.currentTimeMillis() - lastPrintLogTime > 30 * 1000) {
							lastPrintLogTime = System.currentTimeMillis();
							log.warn("consumerAgent workers are busy.");
							consumerAgent.getWorkerAgent().printExecutingTask(0L);
						}
						Thread.sleep(50L);
					}
				} catch (Exception e) {
					// The exception is logged and the loop goes on, so one bad item does not end
					// the thread.
					log.error("consumer error", e);
				}
			}
		}

		public void consumeFromQueue() {
			// Marked as running before the blocking take so that stop() waits for it to finish.
			backgroundProcessorIsRun.set(true);
			RhmqData info = takeFromQueue();
			if (info != null) {
				String itemKey = info.getId();
				if (processingLock) {
					// If the lock is already held, the item is dropped here: parseResult has
					// already deleted its body, and it is not pushed back.
					if (RedisConsumer.this.tryLock(itemKey, processingLockMaxSeconds)) {
						this.consume(info);
					} else {
						log.info("task is processing, we ignore it. task id:" + itemKey);
					}
				} else {
					this.consume(info);
				}
			}
			backgroundProcessorIsRun.set(false);
		}

		/** 从队列里获取任务 */
		private RhmqData takeFromQueue() {
			RhmqData result = null;
			RhJedis jedis = null;
			try {
				jedis = storage.getClient();
				// BRPOP takes from the right end with a 3-second timeout and returns either
				// [queueKey, element] or nothing, which bounds how long each loop pass blocks.
				List<String> idResult = jedis.brpop(3, queueKey);
				if (idResult != null && idResult.size() == 2) {
					result = parseResult(jedis, idResult);
				}
			} catch (Exception e) {
				// A failed call marks the connection as broken before the finally block also hands
				// it back.
				storage.returnBrokenResource(jedis);
				log.error(" takeFromQueue Error!", e);
			} finally {
				try {
					storage.returnClient(jedis);
				} catch (Exception e) {
					log.error("return client error", e);
				}
			}
			return result;
		}

		private RhmqData parseResult(RhJedis jedis, List<String> idResult) {
			RhmqData result = null;
			String dataId = idResult.get(1);
			// Elements with the item prefix point to a separate body key; other elements carry the
			// payload directly and serve as their own id.
			if (null != dataId && dataId.startsWith(itemKeyPrefix)) {
				String value = jedis.get(dataId);
				// Deleting right after reading means each body is consumed once; a duplicate id
				// later in the queue finds nothing and is skipped as expired.
				jedis.del(dataId);
				if (null == value || 0 == value.length()) {
					log.warn("order id is deleted or expired:" + dataId + "");
					return null;
				}
				// Bodies written by RedisProducer are JSON RhmqData, and other strings are wrapped
				// as plain data. The id is reset to the item key so that locks and callbacks can
				// find it.
				if (value.startsWith("{")) {
					result = gson.fromJson(value, RhmqData.class);
					result.setId(dataId);
				} else {
					result = new RhmqData();
					result.setId(dataId);
					result.setData(value);
				}
			} else {
				result = new RhmqData();
				result.setData(dataId);
				result.setId(dataId);
			}

			// Empty data from either branch is treated like a missing item and yields null.
			if (result.getData() == null || 0 == result.getData().length()) {
				log.warn("order id is deleted or expired:" + dataId + "");
				return null;
			}
			return result;
		}

		public void consume(RhmqData info) {
			String taskId = info.getId();
			// Only the first registered executer runs the task.
			List<IExecuter> list = consumerAgent.getExecuter(taskId);
			if (null == list || list.size() == 0) {
				log.error(" no executer register for task:" + taskId);
				return;
			}
			IExecuter executer = list.get(0);
			BaseTask task = new BaseTask(info, executer);
			// The progress handler is what later releases the lock and publishes the result.
			task.setProgressHandler(new RedisProgressCallback(task, consumer));
			consumerAgent.getWorkerAgent().addTask(task);
		}
	}
}
