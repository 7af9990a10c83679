/*
 * Kafka connection settings layered on the shared data source: the constructor presets the type to
 * "kafka", and the consumer group, ZooKeeper connection string and session timeout are plain
 * properties. Callers may overwrite the type afterwards, as the tests do with "kafkaForJdk6".
 */
package com.melmeza.rhmq.api;

import com.melmeza.rhmq.core.TaskDataSource;

public class KafkaDataSource extends TaskDataSource {

	private String consumerGroupName;
	private String zkConnIp;
	/**
	 * Milliseconds; stays 0 until set.
	 */
	private int zkSeesionTimeOutMillies;

	public KafkaDataSource() {
		setType("kafka");
	}

	public String getConsumerGroupName() {
		return consumerGroupName;
	}

	public void setConsumerGroupName(String consumerGroupName) {
		this.consumerGroupName = consumerGroupName;
	}

	public String getZkConnIp() {
		return zkConnIp;
	}

	public void setZkConnIp(String zkConnIp) {
		this.zkConnIp = zkConnIp;
	}

	public int getZkSeesionTimeOutMillies() {
		return zkSeesionTimeOutMillies;
	}

	public void setZkSeesionTimeOutMillies(int zkSeesionTimeOutMillies) {
		this.zkSeesionTimeOutMillies = zkSeesionTimeOutMillies;
	}
}
