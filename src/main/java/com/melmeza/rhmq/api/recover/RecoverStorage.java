/*
 * Keeps producer data in an in-memory concurrent map under random UUID keys so it can be read back
 * in batches and removed one key at a time once resent. Callers pair get with delete using the
 * returned keys, since get itself removes nothing.
 */
package com.melmeza.rhmq.api.recover;

import com.melmeza.rhmq.api.ProducerData;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 数据发送失败（消息队列网络错误）的情况下在本地做数据备份，
 * 当消息队列可用时再次推送数据
 *
 */
public class RecoverStorage {

    private static Logger log = Logger.getLogger(RecoverStorage.class);

    private Map<String, ProducerData> map;

    public RecoverStorage() {
        map = new ConcurrentHashMap<String, ProducerData>();
    }

    public void save(ProducerData data) {
        log.info("recover save data:" + data );
        // A fresh random key for each save, so saving the same data twice stores two separate
        // entries.
        String key = UUID.randomUUID().toString();
        log.info(String.format("RecoverStorage save key:%s  value:%s", key, data));
        map.put(key, data);
    }

    /**
     * 取数据的批量大小
     * @param limit 批量大小
     * @return 取出的数据，key为数据的存储键
     */
    public Map<String, ProducerData> get(int limit) {
        Map<String, ProducerData> result = new ConcurrentHashMap<String, ProducerData>();
        Set<String> keys = map.keySet();
        int i = 0;
        for (Iterator it = keys.iterator();it.hasNext();) {
            String key = it.next().toString();
            result.put(key, map.get(key));
            i++;
            // The check runs after an entry is added, so a limit of zero or below never matches
            // and every entry is returned; a limit of 3 with 5 entries stored returns 3.
            if(i == limit){
                break;
            }
        }
        log.info("RecoverStorage pull data size:" + i);

        return result;
    }

    public void delete(String key) {
        log.info(String.format("RecoverStorage delete key:%s", key));
        map.remove(key);
    }
}
