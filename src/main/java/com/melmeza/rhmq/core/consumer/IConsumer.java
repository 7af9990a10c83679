package com.melmeza.rhmq.core.consumer;

import com.melmeza.rhmq.core.RhmqData;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.locker.RhLocker;

/**
 * 消费者，由消费者调度
 * 
 *
 */
public interface IConsumer {

	/**
	 * 设置消费者名称
	 * @param name
	 */
	void setName(String name);
	
	/**
	 * 开启消费者，并初始化消息队列及分布式锁服务的连接
	 * @param dataSource 消息队列的连接信息
	 */
	void start(TaskDataSource dataSource, ConsumerAgent consumerAgent, RhLocker locker);
	
	/**
	 * 停止消费者及其相关服务
	 */
	void stop();

	/**
	 * 数据处理成功，向消息队列发起数据删除【ack】的计划
	 * ps.此处并未真的向消息队列提交了数据删除请求，
	 * 而是在消费者处记录了一个【ack list】，当轮询到数据时
	 * 如果当前数据存在于这个列表里，则直接跳过并删除这个数据
	 * @param info
	 */
	void successfulCallback(RhmqData info);

    /**
     * 尝试获取每个消费者对应的分布式锁
     * @return 是否获取成功
     */
    boolean processingLock();

    /**
     * 销毁锁
     * @param consumerName
     */
	void unLock(String consumerName);

    /**
     * 消费失败调用的方法
     * @param data
     * @param errorMsg
     */
    void failingCallback(RhmqData data, String errorMsg);

}
