/*
 * A TaskDataSource whose type is preset to "redis", which routes it to the Redis consumers and
 * producers.
 */
package com.melmeza.rhmq.api;

import com.melmeza.rhmq.core.TaskDataSource;

public class RedisDataSource extends TaskDataSource {

	public RedisDataSource() {
		setType("redis");
	}
}
