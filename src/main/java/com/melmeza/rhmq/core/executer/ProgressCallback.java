/*
 * Hooks BaseTask calls by task id: willRun before execution, error on exception, and didRun with
 * the result.
 */
package com.melmeza.rhmq.core.executer;

public interface ProgressCallback {
	
	void willRun(String taskId);
	
	void didRun(String taskId, BaseTask.RESULT result);

	void error(String taskId, Exception e);

}
