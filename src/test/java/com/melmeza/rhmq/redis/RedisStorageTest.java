/*
 * Tests RedisStorage and SingletonRedis against a real redis-server on port 16410, started once
 * for the class: key reads and deletes, the expiring lock, and descending paging over a sorted set
 * in databases 0 and 1.
 */
package com.melmeza.rhmq.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmeza.rhmq.redis.client.RhJedis;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisStorageTest {
	private static RedisServer redis;
	/**
	 * Process-wide instance; startRedis points it at the test server before any test runs, and
	 * stopRedis destroys its storage.
	 */
	private static SingletonRedis singleton = SingletonRedis.getInstance();

	@BeforeClass
	public static void startRedis() throws Exception {
		redis = new RedisServer(16410);
		singleton.init("127.0.0.1:" + redis.port, "");
	}

	@AfterClass
	public static void stopRedis() throws Exception {
		singleton.getStorage().destory();
		redis.stop();
	}

	@Test
	public void keysAndLocks() {
		RedisStorage storage = singleton.getStorage();
		RhJedis client = singleton.getClient();
		client.set("key", "value");
		// Clients taken with getClient are handed back with returnClient.
		singleton.returnClient(client);
		assertEquals("value", storage.get("key"));
		assertTrue(storage.exists("key"));
		storage.del("key");
		assertFalse(storage.exists("key"));

		assertTrue(storage.lock("lock", 60));
		// A second lock on a held key fails, so lock acts as a try-acquire.
		assertFalse(storage.lock("lock", 60));
		assertTrue(storage.isLocked("lock"));
		assertTrue(storage.setLockExpireTime("lock", 300));
		try (Jedis jedis = redis.jedis()) {
			// Extending to 300 s lifted the TTL above the original 60.
			assertTrue(jedis.ttl("lock") > 60);
			storage.unLock("lock");
			assertFalse(storage.isLocked("lock"));

			// a lock without expiry is stale: not locked, and removed
			jedis.set("stale", "true");
			assertFalse(storage.isLocked("stale"));
			assertFalse(jedis.exists("stale"));
		}
	}

	@Test
	public void zsetPagingAndDatabases() {
		try (Jedis jedis = redis.jedis()) {
			for (int i = 1; i <= 10; i++) {
				jedis.zadd("zset", i, "m" + i);
			}
		}
		// Members come highest score first: an empty start gives m10, m9, m8; "lt" continues below
		// a member and "gt" gives the three just above it, still descending.
		assertEquals(Arrays.asList("m10", "m9", "m8"), new ArrayList<String>(singleton.getZsetList("zset", "", 3, "")));
		assertEquals(Arrays.asList("m7", "m6", "m5"), new ArrayList<String>(singleton.getZsetList("zset", "m8", 3, "lt")));
		assertEquals(Arrays.asList("m8", "m7", "m6"), new ArrayList<String>(singleton.getZsetList("zset", "m5", 3, "gt")));
		// A start member absent from the set yields null, not an empty list.
		assertNull(singleton.getZsetList("zset", "missing", 3, "lt"));

		// Database 1 holds its own zset, separate from the ten members in database 0.
		RhJedis client = singleton.getClient(1);
		client.zadd("zset", 1, "in db 1");
		singleton.returnClient(client);
		assertEquals(Arrays.asList("in db 1"), new ArrayList<String>(singleton.getZsetList(1, "zset", "", 3, "")));
	}
}
