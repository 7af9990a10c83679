/*
 * Unchecked exception that wraps another throwable as its cause, so callers need not declare it.
 */
package com.melmeza.rhmq.core;

/**
 * MQ普通异常
 */
public class RhmqException extends RuntimeException {

	public RhmqException(Throwable cause){
		super(cause);
	}
}
