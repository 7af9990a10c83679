package com.melmeza.rhmq;

import com.melmeza.rhmq.core.executer.BaseTask;
import com.melmeza.rhmq.core.executer.IExecuter;
import com.melmeza.rhmq.core.executer.ProgressHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An IExecuter that records what it gets; data starting with "fail" throws, "hold" waits for release(). */
public class Recorder implements IExecuter {
	public final List<String> got = new CopyOnWriteArrayList<String>();
	private final CountDownLatch release = new CountDownLatch(1);

	@Override
	public BaseTask.RESULT execute(String data, ProgressHandler progressHandler) throws Exception {
		got.add(data);
		if (data.startsWith("hold")) {
			release.await(30, TimeUnit.SECONDS);
		}
		if (data.startsWith("fail")) {
			throw new IllegalStateException("boom");
		}
		return BaseTask.RESULT.SUCCESSFUL;
	}

	public void release() {
		release.countDown();
	}

	/** waits until the executer got count items, or the time is up */
	public List<String> await(int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (got.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return got;
	}
}
