/*
 * Relays a task's progress and errors back to its MemConsumer. Each progress call logs time since
 * the task started and warns on slow work. The first progress call of any size releases the task's
 * lock when the consumer uses processing locks and reports success, guarded by an AtomicBoolean so
 * this happens once. onError releases the lock and reports failure on every call, without checking
 * whether success was already reported.
 */
package com.melmeza.rhmq.memory;

import com.melmeza.rhmq.core.RhmqData;
import com.melmeza.rhmq.core.executer.BaseTask;
import com.melmeza.rhmq.core.executer.ProgressHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class MemProgressCallback implements ProgressHandler {
    private static Logger log = Logger
            .getLogger(MemProgressCallback.class);
    /**
     * Becomes true after the first success report, so later progress calls only log.
     */
    private AtomicBoolean responsed = new AtomicBoolean(false);
    private MemConsumer consumer;
    private BaseTask task;

    public MemProgressCallback(BaseTask task, MemConsumer consumer) {
        this.task = task;
        this.consumer = consumer;
    }

    @Override
    public void onProgress(int percent, int total) {

        RhmqData data = task.getInfo();
        String taskIdStr = data.getId();
        // Latency is measured from the task's own start time, not from when this callback was
        // built.
        long qtime = System.currentTimeMillis() - task.getStartTime();
        // percent equal to total counts as completion; a first call that is already complete logs
        // completion and still reports success below.
        if (percent == total) {
            log.info(String.format(
                    " id: %s progress over qtime: %d", taskIdStr, qtime));
            // Completion taking over 60000 ms is also logged as a warning.
            if (qtime > 60 * 1000) { // 1分钟
                log.warn(String.format(
                        "=====id: %s progress over qtime: %d", taskIdStr, qtime));
            }
        } else if (false == responsed.get()) {
            log.info(String.format(
                    " id: %s progress first part qtime: %d",
                    taskIdStr, qtime));
            // A first partial report arriving after 3000 ms is logged as a warning.
            if (qtime > 3 * 1000) { // 3秒
                log.warn(String.format(
                        "=====file: %s progress first part qtime: %d", taskIdStr, qtime));
            }
        }
        // Success is reported on the first progress, not on completion: onProgress(1, 10) reports
        // it, and a later onProgress(10, 10) only logs.
        if (false == responsed.get()) {
            if (consumer.processingLock()) {
                consumer.unLock(taskIdStr);
            }
            consumer.successfulCallback(data);
            responsed.set(true);
        }
    }

    @Override
    public void onError(String error) {
        RhmqData data = task.getInfo();
        String taskIdStr = data.getId();
        log.error(" convert error:" + error);
        if (consumer.processingLock()) {
            consumer.unLock(taskIdStr);
        }
        consumer.failingCallback(data, error);
    }

}
