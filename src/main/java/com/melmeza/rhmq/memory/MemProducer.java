/*
 * Queues tasks into an in-memory store shared by data source name, and can wait for their results.
 * start looks up the MQStorage for the source name and picks a locker, so it must run before any
 * push. push fills in a missing pk and priority, optionally skips data whose pk is locked, and
 * enqueues a JSON RhmqMemData. pushAndWait pushes, then polls the storage's callback map every 100
 * ms for an entry under the same pk, parses it as an RhmqResult and removes it.
 */
package com.melmeza.rhmq.memory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melmeza.rhmq.Utils;
import com.melmeza.rhmq.api.ProducerData;
import com.melmeza.rhmq.api.SimpleProducerAgent;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.TimeoutException;
import com.melmeza.rhmq.core.locker.LocalLocker;
import com.melmeza.rhmq.core.locker.RhLocker;
import com.melmeza.rhmq.core.producer.IProducer;

import java.security.InvalidParameterException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 基于内存的生产者
 */
public class MemProducer implements IProducer {
    private static Logger log = Logger.getLogger(MemProducer.class);
    /**
     * Copied from the data source in start; when true, push drops data whose pk the locker reports
     * as locked.
     */
    private boolean processingLock;
    /**
     * Seconds each queued item stays valid; push stores it as milliseconds in every RhmqMemData.
     */
    private int availableSeconds;
    /**
     * One shared Gson both serializes queued items and parses callback results.
     */
    private static final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
    private RhLocker locker;
    /**
     * Null until start assigns it, so push and pushAndWait depend on start having run.
     */
    private MQStorage storage;
    /**
     * Empty by default; start replaces an empty name with the local IP.
     */
    private String name = "";

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void start(TaskDataSource ds, int availableSeconds, RhLocker rhLocker) {
        // The source name selects the storage and must be non-empty; this local shadows the name
        // field.
        String name = ds.getName();
        if (null == name || name.length() == 0) {
            throw new InvalidParameterException("dsName can not be null");
        }
        // Only an unset name is filled in, so a setName call before start is kept.
        if (null == getName() || getName().length() == 0) {
            this.setName(Utils.getLocalIP());
        }
        this.processingLock = ds.getProcessingLock();
        this.availableSeconds = availableSeconds;
        log.info("memoryProducer load processingLock:" + processingLock);

        // Producers started with the same source name get whatever storage the manager returns for
        // that name.
        storage = MQStorageManager.getInstance().getStorage(name);
        if (rhLocker == null) {
            // Without a supplied locker, locks are kept locally over this same storage.
            locker = new LocalLocker(storage);
        } else {
            locker = rhLocker;
        }
        log.info("Memory Producer started!");
    }

    @Override
    public void stop() {

    }

    private RhmqResult getRhmqResult(String rhResultStr) {
        RhmqResult result = gson.fromJson(rhResultStr, RhmqResult.class);
        return result;
    }

    /**
     * pushAndWait method used  when should wait result
     *
     * @param dataObj       data to push; pk and priority are filled in when missing
     * @param timeoutMillis maximum time to wait for the result, must be greater than 1000 ms
     * @return Task execute result
     * @throws TimeoutException
     */
    @Override
    public RhmqResult pushAndWait(ProducerData dataObj, long timeoutMillis) throws TimeoutException {
        // The bound is exclusive: 1000 is rejected, 1001 is accepted.
        if (timeoutMillis <= 1000) {
            throw new InvalidParameterException(" timeoutMillis must greater than 1000 ms");
        }
        long start = System.currentTimeMillis();
        // The returned pk is the callback-map key; if push skipped the data because it was locked,
        // this still waits for a result under that pk.
        String pkey = this.push(dataObj);
        boolean done = false;
        boolean timeout = false;
        do {
            try {
                // Results are noticed at 100 ms granularity; an interrupt is printed and the loop
                // keeps polling.
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            done = storage.getCallbackMap().containsKey(pkey);
            // Timeout is tested before done, so a result seen on the same poll that passes the
            // deadline still ends in TimeoutException and stays in the map.
            timeout = System.currentTimeMillis() - start > timeoutMillis;
        } while (done == false && timeout == false);
        if (timeout) {
            throw new TimeoutException();
        }
        RhmqResult result = new RhmqResult();
        // When timeout is false the loop only exits with done true, so this branch always runs
        // here.
        if (done) {
            result = getRhmqResult(storage.getCallbackMap().get(pkey));
            // Removing the entry keeps a later push with the same pk from seeing this old result.
            storage.removeCallback(pkey);
        }
        log.debug(" get result qtime:" + (System.currentTimeMillis() - start));
        return result;
    }

    @Override
    public void push(List<ProducerData> dataList) {
        // Each item is pushed on its own; a locked or failed item does not stop the rest.
        for (ProducerData data : dataList) {
            this.push(data);
        }
    }

    /**
     * push a data with priority and pk
     *
     * @param producerData pk defaults to the MD5 of the data, priority to the default priority
     */
    @Override
    public String push(ProducerData producerData) {
        // A missing pk becomes the MD5 of the data, so identical data yields the same pk, lock key
        // and callback key.
        if (null == producerData.getPk() || 0 == producerData.getPk().length()) {
            String pkey = Utils.MD5(producerData.getData());
            producerData.setPk(pkey);
        }
        if (null == producerData.getPriority()) {
            producerData.setPriority(SimpleProducerAgent.PRIORITY.PRIORITY_DEFAULT);
        }
        String pk = producerData.getPk();
        String data = producerData.getData();
        producerData.getPriority();
        try {
            // The lock check runs only when processingLock is set; an InterruptedException from it
            // is logged and the pk is still returned.
            if (this.processingLock && locker.isLocked(pk)) {
                log.warn("task:" + data + "pk:" + pk
                        + " is isProcessing. we will ignore this push request");
            } else {
                long start = System.currentTimeMillis();
                RhmqMemData dataObj = new RhmqMemData();
                dataObj.setId(pk);
                dataObj.setData(data);
                dataObj.setStartMillis(start);
                // For example, 30 available seconds gives a 30000 ms timeout alongside the start
                // time set above.
                dataObj.setTimeoutMillis(availableSeconds * 1000);
                storage.putQueue(gson.toJson(dataObj));
                log.info("push to task queue! task:" + data + " qtime:" + (System.currentTimeMillis() - start));
            }
        } catch (InterruptedException e) {
            log.error("Memory Producer push error!" + e);
        }
        return pk;
    }
}
