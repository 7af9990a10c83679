/*
 * Key-based lock contract: tryLock takes an expiry time and unit and returns whether the caller
 * got the key, isLocked checks it, and unlock releases it.
 */
package com.melmeza.rhmq.core.locker;

import java.util.concurrent.TimeUnit;

public interface RhLocker {

    boolean tryLock(String key, long lockExpireTime, TimeUnit unit);

    boolean isLocked(String key);

    void unlock(String key);
}
