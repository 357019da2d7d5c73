/*
 * Creates normal-priority threads, named and numbered in creation order, for an executor.
 */
package com.iflytek.crashcollect.i.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class BlcThreadFactory implements ThreadFactory {
	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, "BLC_Task #" + counter.getAndIncrement());
		t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}

	/**
	 * Starts at 1 and increments atomically, so concurrent calls still get distinct names:
	 * "BLC_Task #1", then "#2".
	 */
	private final AtomicInteger counter = new AtomicInteger(1);
}
