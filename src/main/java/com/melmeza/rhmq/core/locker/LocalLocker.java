/*
 * Implements RhLocker on the in-memory MQStorage by recording the keys of data being processed
 * instead of holding real locks. tryLock refuses a key the storage already marks as locked and
 * otherwise adds it. The expiry arguments are ignored.
 */
package com.melmeza.rhmq.core.locker;

import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.memory.MQStorage;
import com.melmeza.rhmq.memory.MQStorageManager;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 此类主要用于内部实现MQ，并没有使用本地锁的方式
 * 而是记录了正在处理的数据的ID，当拉取到新的数据时，
 * 通过数据成功回调函数比对ID，进而判断当前的数据是否可以进行处理
 */
public class LocalLocker implements RhLocker {
    private static Logger log = Logger.getLogger(LocalLocker.class);
    private MQStorage storage = null;

    public LocalLocker(TaskDataSource ds) {
        // The storage is looked up from the MQStorageManager instance by the data source's name.
        storage = MQStorageManager.getInstance().getStorage(ds.getName());
    }

    public LocalLocker(MQStorage storage) {
        this.storage = storage;
    }

    @Override
    public boolean tryLock(String key, long lockExpireTime, TimeUnit unit) {

        if(storage.isLocked(key)){
            return false;
        }

        try {
            storage.addLock(key);
        } catch (InterruptedException e) {
            log.error(e);
        }
        return true;
    }

    @Override
    public boolean isLocked(String key) {
        return storage.isLocked(key);
    }

    @Override
    public void unlock(String key) {
        log.debug(" removeFromProcessing task:" + key);
        try {
            storage.unlock(key);
        } catch (InterruptedException e) {
            log.error("memoryConsumer unlock error" + e);
        }
    }
}
