/*
 * Implements RhLocker with ZooKeeper nodes: a key counts as locked while a node at that path
 * exists. tryLock creates it as an ephemeral node holding the key's bytes, and unlock deletes it.
 * Ephemeral nodes disappear when the creating session ends, so a lock lasts at most for the
 * session, and the expiry arguments are ignored. Keys must be valid ZooKeeper paths.
 */
package com.melmeza.rhmq.core.locker;

import com.melmeza.rhmq.api.KafkaDataSource;
import com.melmeza.rhmq.kafka.RKFConsumer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZkLocker implements RhLocker {
    /**
     * The logger is registered under RKFConsumer's class, so its output appears under that
     * logger's name.
     */
    private static Logger log = Logger.getLogger(RKFConsumer.class);
    private ZooKeeper zookeeper;

    public ZkLocker(KafkaDataSource kfkDs) {
        try {
            // The connection string and session timeout come from the Kafka data source; the
            // watcher only logs the events it receives.
            zookeeper = new ZooKeeper(kfkDs.getZkConnIp(), kfkDs.getZkSeesionTimeOutMillies(), new Watcher() {
                public void process(WatchedEvent event) {
                    log.debug(event);
                }
            });
        } catch (IOException e) {
            // On failure the error is only logged, and no ZooKeeper client is assigned.
            log.info("kfkConsumer init error!  zk create error");
        }
    }

    public ZkLocker(ZooKeeper zookeeper) {
        this.zookeeper = zookeeper;
    }

    @Override
    public boolean tryLock(String key, long lockExpireTime, TimeUnit unit) {

        // An existing node means the key is held, so no create is attempted.
        if(isLocked(key)){
            return false;
        }

        boolean result = false;

        try {
            // If another client creates the node between the check and this call, ZooKeeper throws
            // a KeeperException, which is logged and yields false.
            zookeeper.create(key, key.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);

            result = true;
        } catch (KeeperException e) {
            log.error(e);

        } catch (InterruptedException e) {
            log.error(e);
        }

        return result;
    }

    @Override
    public boolean isLocked(String key) {

        boolean result = false;

        try {
            // Passing false sets no watch. Any exception is logged, and the key is treated as not
            // locked.
            Stat checkState = zookeeper.exists(key, false);
            if (checkState != null) {

                result = true;
            }
        } catch (InterruptedException e) {
            log.error("kfkConsumer > zk delete key error   \n" + e);

        } catch (KeeperException e) {
            log.error("kfkConsumer > zk delete key error   \n" + e);

        }

        log.debug(String.format("key:%s is locked? %s  ", key, result));
        return result;
    }

    @Override
    public void unlock(String key) {
        log.debug("remove lock:" + key);

        try {
            Stat checkLockNodeState = zookeeper.exists(key, false);

            if (checkLockNodeState != null) {
                // Version -1 deletes the node whatever its current version is.
                zookeeper.delete(key, -1);

            }

        } catch (InterruptedException e) {
            log.error("kfkConsumer > zk delete key error   \n" + e);

        } catch (KeeperException e) {
            log.error("kfkConsumer > zk delete key error   \n" + e);

        }
    }
}
