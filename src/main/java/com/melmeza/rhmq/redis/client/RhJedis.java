/*
 * Joins the single-key, multi-key and basic Jedis command sets; getResource exposes the wrapped
 * connection.
 */
package com.melmeza.rhmq.redis.client;

import redis.clients.jedis.BasicCommands;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.MultiKeyCommands;

public interface RhJedis extends JedisCommands, MultiKeyCommands, BasicCommands {
	Object getResource();
}
