/*
 * Runs one RhmqData payload through an IExecuter and reports around that call. The optional
 * ProgressCallback hears willRun before, error on an exception and didRun with the result after.
 * The optional ProgressHandler gets a final 100 of 100 progress when execution returns, or an
 * error message when it throws. Start and end times bracket the run, so getQtime gives its
 * duration in milliseconds.
 */
package com.melmeza.rhmq.core.executer;

import com.melmeza.rhmq.core.RhmqData;

import org.apache.log4j.Logger;

/**
 * 线程，任务基类
 *
 */
public class BaseTask implements Runnable {

    //任务处理结果
    public enum RESULT {
        SUCCESSFUL,FAILED,STOP
    }

    //任务进度
    public enum STATUS {
        WAITING,SENDING,DELIVERED,BLOCKED
    }

    private static Logger log = Logger.getLogger(BaseTask.class);

    private ProgressCallback callback;

    protected ProgressHandler progressHandler;

    protected IExecuter executer;//执行器，可能是HTTP，kafka ...

    protected long startTime = 0L;
    protected long endTime = 0L;

    private RhmqData data = null;

    public BaseTask(RhmqData data, IExecuter executer) {
        this.data = data;
        setExecuter(executer);
    }

    public RhmqData getInfo() {
        return data;
    }

    public String getId() {
        return data.getId();
    }

    /**
     * Protected, so WorkerAgent in the same package can attach its callback just before submitting
     * the task.
     */
    protected void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    public void setProgressHandler(ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public void setExecuter(IExecuter executer) {
        this.executer = executer;
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        if (callback != null) {
            log.info("task will run, task:" +data);
            callback.willRun(data.getId());
        }

        RESULT result = null;

        try {
            log.debug("task run, info:" + data + "executer is " + this.executer.getClass());
            // Whatever RESULT the executer returns, including STOP, is kept; only a thrown
            // exception forces FAILED.
            result = this.executer.execute(data.getData(), progressHandler);
            // Full progress is reported whenever execute returns normally, even when it returned
            // FAILED.
            if(null != progressHandler){
                progressHandler.onProgress(100,100);
            }
        } catch (Exception e) {
            log.error(e);
            result = RESULT.FAILED;
            if(null != progressHandler){
                progressHandler.onError("execute failed:"+ data);
            }
            if(callback != null){
                callback.error(data.getId(), e);
            }
        }


        // didRun is also called after an exception, so a failing task gives the callback both
        // error and then didRun with FAILED.
        if(callback == null){
            log.warn("task did run, but callback is null");
        } else{
            log.info("task did run, data:" + data);
            callback.didRun(data.getId(), result);
        }

        endTime = System.currentTimeMillis();
        log.debug("task qtime:" + getQtime());
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * While run is still in progress endTime is 0, so once startTime is set the value is negative
     * until the run ends.
     */
    public long getQtime() {
        return getEndTime() - getStartTime();
    }

    @Override
    public String toString() {
        return String.format(" id: %s, RhmqData:%s",getId(), data.getData());
    }
}
