/*
 * A consumer's verdict on one queued item: the item itself, an execution state, an error text and
 * the consumer's name. The id is read through the wrapped item, so data must be set before getId
 * is called.
 */
package com.melmeza.rhmq.core;

/**
 * 消费者的执行结果
 */
public class RhmqResult {

	/**
	 * The memory tests expect FAILED with an error starting "execute failed" when the executer
	 * throws.
	 */
	public enum EXECUTE_STATE {
		NONE, SUCCESSFUL, FAILED
	}

	private RhmqData data;
	private EXECUTE_STATE executeState;
	private String error;
	private String consumerName;

	/** 结果对应的数据id */
	public String getId() {
		// Throws NullPointerException while no data is set.
		return data.getId();
	}

	public RhmqData getData() {
		return data;
	}

	public void setData(RhmqData data) {
		this.data = data;
	}

	public EXECUTE_STATE getExecuteState() {
		return executeState;
	}

	public void setExecuteState(EXECUTE_STATE executeState) {
		this.executeState = executeState;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getConsumerName() {
		return consumerName;
	}

	public void setConsumerName(String consumerName) {
		this.consumerName = consumerName;
	}
}
