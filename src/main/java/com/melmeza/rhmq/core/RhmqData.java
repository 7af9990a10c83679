/*
 * Item carried through the queue: an id, the string payload and the sending producer's name.
 * RhmqResult wraps it, and the Kafka and memory items extend it.
 */
package com.melmeza.rhmq.core;

/**
 * 队列中传递的数据
 */
public class RhmqData {

	private String id;
	private String data;
	private String producerName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getProducerName() {
		return producerName;
	}

	public void setProducerName(String producerName) {
		this.producerName = producerName;
	}
}
