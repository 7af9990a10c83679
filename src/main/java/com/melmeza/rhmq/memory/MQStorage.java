/*
 * Holds the in-memory messages for one named store. It keeps a shared point-to-point queue, one
 * queue per registered broadcast subscriber, a list of locked keys and a map of callback results
 * keyed by task id. Producers put JSON strings in the queue or broadcast them. Consumers poll
 * without blocking and write results into the callback map, which a waiting producer reads and
 * then removes.
 */
package com.melmeza.rhmq.memory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MQStorage {

	private ConcurrentHashMap<String, String> callbackMap = new ConcurrentHashMap<String, String>();
	private LinkedBlockingQueue<String> queueLink = new LinkedBlockingQueue<String>();
	/**
	 * Locks are kept as queue entries, so contains and remove scan the whole queue. Adding the
	 * same key twice stores it twice, and one unlock removes only one copy.
	 */
	private LinkedBlockingQueue<String> lockLink = new LinkedBlockingQueue<String>();
	private ConcurrentHashMap<String, String> messageMap = new ConcurrentHashMap<String, String>();
	private ConcurrentHashMap<String, LinkedBlockingQueue<String>> broadcastMap = 
			new ConcurrentHashMap<String, LinkedBlockingQueue<String>>();
	
	public MQStorage(){
		
	}
	
	/**
	 * This replaces any existing queue under the same name, which discards its unread messages.
	 */
	public void registerBroadcast(String consumerName){
		broadcastMap.put(consumerName, new LinkedBlockingQueue<String>());
	}
	
	public void destroyBroadcast(String consumerName){
		broadcastMap.remove(consumerName);
	}
	
	/**
	 * Each registered subscriber gets its own copy of the message. With no subscribers the message
	 * is dropped. The queues are unbounded, so put does not wait.
	 */
	public void broadcastMsg(String data) throws InterruptedException{
		for (String consumerName : broadcastMap.keySet()) {
			LinkedBlockingQueue<String> tempQueue = broadcastMap.get(consumerName);
			tempQueue.put(data);
		}
	}
	
	/**
	 * Returns null when the subscriber's queue is empty and an empty string when the name is not
	 * registered. Callers treat both as no message.
	 */
	public String subscribeMsg(String consumerName) throws InterruptedException {
		if(broadcastMap.get(consumerName) != null){
			return broadcastMap.get(consumerName).poll();
		}else{
			return "";
		}
	}

	public void putQueue(String dataJson) throws InterruptedException {
		queueLink.put(dataJson);
	}
	
	public String pollQueue() throws InterruptedException {
		// poll returns null at once on an empty queue instead of waiting.
		return queueLink.poll();
	}
	
	public void addLock(String key) throws InterruptedException  {
		lockLink.put(key);
	}
	
	public void unlock(String key) throws InterruptedException  {
		if(lockLink.contains(key)){
			lockLink.remove(key);
		}
		
	}
	
	public boolean isLocked(String key){
		return lockLink.contains(key);
	}
	
	public void pushCallback(String key, String value) throws InterruptedException  {
		callbackMap.put(key, value);
	}

	public void removeCallback(String key) {
		if(callbackMap.containsKey(key)){
			callbackMap.remove(key);
		}
	}
	
	public void putMessageMap(String key, String value) {
		messageMap.put(key, value);
	}
	
	public String getMessage(String key) {
		if(messageMap.containsKey(key)){
			return messageMap.get(key);
		}else{
			return null;
		}
	}

	/**
	 * Returns the live map, so callers' reads and removes act on the shared results.
	 */
	public ConcurrentHashMap<String, String> getCallbackMap() {
		return callbackMap;
	}

}
