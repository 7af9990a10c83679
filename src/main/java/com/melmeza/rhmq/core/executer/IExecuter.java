/*
 * Contract for processing one task's string payload and returning a RESULT; BaseTask turns any
 * thrown exception into FAILED.
 */
package com.melmeza.rhmq.core.executer;

public interface IExecuter {

	BaseTask.RESULT execute(String data, ProgressHandler progressHandler) throws Exception;

}
