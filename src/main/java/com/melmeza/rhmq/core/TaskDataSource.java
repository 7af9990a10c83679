/*
 * Transport-neutral settings shared by producers and consumers: type selects the transport
 * ("memory", "redis", "kafka" and "kafkaForJdk6" are used), name identifies the queue, and the
 * rest hold server address, database index, password, two switches and a consumer name. All are
 * plain properties with Java defaults until set.
 */
package com.melmeza.rhmq.core;

/**
 * 消息队列的连接信息
 */
public class TaskDataSource {

	private String type;
	private String name;
	private String server;
	private int db;
	private String password;
	/**
	 * When true every consumer gets every message; each broadcast consumer gets a data source of
	 * its own.
	 */
	private boolean broadcastModel;
	/**
	 * When true, a push whose pk is still being processed is dropped.
	 */
	private boolean processingLock;
	/**
	 * Distinct per consumer in the memory broadcast test.
	 */
	private String consumerName;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getDb() {
		return db;
	}

	public void setDb(int db) {
		this.db = db;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isBroadcastModel() {
		return broadcastModel;
	}

	public void setBroadcastModel(boolean broadcastModel) {
		this.broadcastModel = broadcastModel;
	}

	public boolean getProcessingLock() {
		return processingLock;
	}

	public void setProcessingLock(boolean processingLock) {
		this.processingLock = processingLock;
	}

	public String getConsumerName() {
		return consumerName;
	}

	public void setConsumerName(String consumerName) {
		this.consumerName = consumerName;
	}
}
