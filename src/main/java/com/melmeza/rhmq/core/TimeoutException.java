package com.melmeza.rhmq.core;

/**
 * 超时类异常
 */
public class TimeoutException extends RuntimeException {

}
