package com.melmeza.rhmq.core.producer;

import com.melmeza.rhmq.api.ProducerData;
import com.melmeza.rhmq.core.RhmqResult;
import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.TimeoutException;
import com.melmeza.rhmq.core.locker.RhLocker;

import java.util.List;

/**
 * 消息队列生成者接口，对应于每个数据源<br>
 *
 */
public interface IProducer {
	/**
	 * @param name 生成者名称
	 */
	void setName(String name);

	/**
	 * 启动 生成者
	 * @param dataSource 生成者对应的数据源
	 * @param timeOutSeconds 超时时间
	 * @param locker 锁
	 */
    void start(TaskDataSource dataSource, int timeOutSeconds, RhLocker locker);

	/**
	 * 放入任务，异步
	 * @param pData	数据
	 * @return 生产者放入队列后，返回key
	 */
	String push(ProducerData pData);

    /**
     * 批量放入任务，异步
     * @param pData 数据列表
     */
	void push(List<ProducerData> pData);

	/**
	 * 放入任务，并等待消息执行结果
	 * @param pData 数据
	 * @param ms time out milliseconds
	 * @return 执行结果
	 * @throws TimeoutException
	 */
	RhmqResult pushAndWait(ProducerData pData, long ms) throws TimeoutException;

    /**
     * 停止生产者，并释放资源
     */
    void stop();
}
