/*
 * Plain holder for one push: payload, optional pk and a priority from the producer agent's enum,
 * all null until set; with no pk, push returns the MD5 of the data.
 */
package com.melmeza.rhmq.api;

/**
 * 生产者推送的数据
 */
public class ProducerData {

	private String pk;
	private String data;
	private SimpleProducerAgent.PRIORITY priority;

	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public SimpleProducerAgent.PRIORITY getPriority() {
		return priority;
	}

	public void setPriority(SimpleProducerAgent.PRIORITY priority) {
		this.priority = priority;
	}
}
