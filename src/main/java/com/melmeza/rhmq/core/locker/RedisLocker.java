/*
 * Implements RhLocker by delegating to a RedisStorage. The storage is either built and initialised
 * from a RedisDataSource's server, database and password, or passed in ready to use.
 */
package com.melmeza.rhmq.core.locker;

import com.melmeza.rhmq.api.RedisDataSource;
import com.melmeza.rhmq.redis.RedisStorage;

import java.util.concurrent.TimeUnit;

public class RedisLocker implements RhLocker {
    private RedisStorage storage = null;

    public RedisLocker(RedisDataSource redisDs) {
        String server = redisDs.getServer();
        int database = redisDs.getDb();
        String password = redisDs.getPassword();
        storage = new RedisStorage();
        storage.init(server, database, password);
    }

    public RedisLocker(RedisStorage storage) {
        this.storage = storage;
    }

    @Override
    public boolean tryLock(String key, long lockExpireTime, TimeUnit unit) {
        // The expiry is converted to whole seconds and cast to int, so 1500 milliseconds becomes 1
        // and anything under a second becomes 0.
        return storage.lock(key,(int)unit.toSeconds(lockExpireTime));
    }

    @Override
    public boolean isLocked(String key) {
        return storage.isLocked(key);
    }

    @Override
    public void unlock(String key) {
        storage.unLock(key);
    }
}
