/*
 * Contract for a consumer that is started with a worker count and a task data source and later
 * stopped. It also exposes its WorkerAgent and the executers found for an executer class name.
 */
package com.melmeza.rhmq.core.consumer;

import com.melmeza.rhmq.core.TaskDataSource;
import com.melmeza.rhmq.core.executer.IExecuter;
import com.melmeza.rhmq.core.executer.WorkerAgent;

import java.util.List;

/**
 * 接口，消费者代理
 *
 */
public interface ConsumerAgent {

	List<IExecuter> getExecuter(String executerClazzName);

	WorkerAgent getWorkerAgent();

	void start(int workerSize, TaskDataSource ds);

	void stop();

}
