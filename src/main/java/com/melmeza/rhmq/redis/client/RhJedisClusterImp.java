/*
 * Adapts an existing JedisCluster to RhJedis by subclassing JedisCluster and copying the wrapped
 * instance's connection handler and retry count through reflection, so inherited commands use the
 * wrapped cluster's connections. getResource hands back the wrapped object, and the overridden
 * keyspace-wide, transaction and blocking commands throw UnsupportedOperationException.
 */
package com.melmeza.rhmq.redis.client;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.BinaryJedisCluster;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.ScanResult;

/**
 * 集群模式的客户端，与被包装的JedisCluster共用连接池
 */
public class RhJedisClusterImp extends JedisCluster implements RhJedis {

	/**
	 * Kept only for getResource; commands go through the copied handler.
	 */
	private JedisCluster jedisCluster;

	public RhJedisClusterImp(JedisCluster jedisCluster) {
		// 空节点集合不会建立连接，随后换成被包装对象的连接池
		super(Collections.<HostAndPort>emptySet(), new GenericObjectPoolConfig());
		this.jedisCluster = jedisCluster;
		try {
			// Both fields are declared on BinaryJedisCluster, so the lookup uses that class;
			// reflection is needed because protected access lets this subclass assign its own
			// connectionHandler but not read another instance's.
			Field handler = BinaryJedisCluster.class.getDeclaredField("connectionHandler");
			handler.setAccessible(true);
			this.connectionHandler = (JedisClusterConnectionHandler) handler.get(jedisCluster);
			Field attempts = BinaryJedisCluster.class.getDeclaredField("maxAttempts");
			attempts.setAccessible(true);
			// Copying maxAttempts keeps the wrapped cluster's retry count instead of the one the
			// super constructor chose.
			this.maxAttempts = attempts.getInt(jedisCluster);
		} catch (ReflectiveOperationException e) {
			// If either field cannot be found or read, construction fails with the cause wrapped.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object getResource() {
		return jedisCluster;
	}

	// 以下命令在集群模式下不支持

	@Override
	public Set<String> keys(String pattern) {
		// These overrides throw, so anything calling them through RhJedis must expect
		// UnsupportedOperationException in cluster mode.
		throw new UnsupportedOperationException("keys is not supported in cluster mode");
	}

	@Override
	public ScanResult<String> scan(int cursor) {
		throw new UnsupportedOperationException("scan is not supported in cluster mode");
	}

	@Override
	public ScanResult<String> scan(String cursor) {
		throw new UnsupportedOperationException("scan is not supported in cluster mode");
	}

	@Override
	public String watch(String... keys) {
		throw new UnsupportedOperationException("watch is not supported in cluster mode");
	}

	@Override
	public String unwatch() {
		throw new UnsupportedOperationException("unwatch is not supported in cluster mode");
	}

	@Override
	public String randomKey() {
		throw new UnsupportedOperationException("randomKey is not supported in cluster mode");
	}

	/**
	 * Blocking pops throw as well, so cluster-mode queue reads cannot use blpop or brpop.
	 */
	@Override
	public List<String> blpop(String... args) {
		throw new UnsupportedOperationException("blpop is not supported in cluster mode");
	}

	@Override
	public List<String> brpop(String... args) {
		throw new UnsupportedOperationException("brpop is not supported in cluster mode");
	}
}
