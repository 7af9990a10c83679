/*
 * Memory queue item carrying, beyond the base fields, a start time and a timeout in milliseconds,
 * both 0 until set.
 */
package com.melmeza.rhmq.memory;

import com.melmeza.rhmq.core.RhmqData;

public class RhmqMemData extends RhmqData {

	private long startMillis;
	private long timeoutMillis;

	public long getStartMillis() {
		return startMillis;
	}

	public void setStartMillis(long startMillis) {
		this.startMillis = startMillis;
	}

	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	public void setTimeoutMillis(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}
}
