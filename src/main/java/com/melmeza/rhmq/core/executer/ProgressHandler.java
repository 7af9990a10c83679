/*
 * Receives progress counts and error text from a task; BaseTask sends 100 of 100 when execution
 * returns.
 */
package com.melmeza.rhmq.core.executer;

public interface ProgressHandler {
	
	void onProgress(int nowSize, int totalSize);
	
	void onError(String info);
}
