/*
 * Hands byte-array chunks from a producer calling put to a consumer calling take, with both sides
 * synchronized on one monitor. count tracks how many chunks are queued: take waits while it is
 * zero, put waits only once it exceeds capacity, and each side notifies after changing it.
 */
package com.iflytek.aipsdk.asr;

import java.util.concurrent.LinkedBlockingQueue;

public class AudioQueue {
	private final int capacity = 10240000;
	private final int offset = 0;
	private volatile LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(this.capacity);
	private final Object lock = new Object();
	
	private int count = 0;
	public void put(byte[] data) {
		synchronized (this.lock) {
			// An interrupt is printed and the wait re-checked, so it never aborts put or take.
			while (count > this.capacity)
				try {
					this.lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			this.queue.offer(data);
			count++;
			this.lock.notify();
		}
	}

	public byte[] take() {
		synchronized (this.lock) {
			while (count <= 0)
				try {
					this.lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			count--;
			byte[] chunk = this.queue.poll();
			this.lock.notify();
			return chunk;
		}
	}
}
