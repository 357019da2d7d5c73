/*
 * UnLock releases only when no permit is left, checked under the semaphore's monitor, so repeated
 * calls leave a one-permit lock at one. Non-Semaphore locks are ignored.
 */
package com.iflytek.aipsdk.util;

import java.util.concurrent.Semaphore;

/** Engine lock helpers. */
public class FuncAdapter {
	/** Gives back the engine lock a session took when it started (lock is a Semaphore). */
	public static void UnLock(Object handle, Object lock, Object unused) {
		if (lock instanceof Semaphore) {
			Semaphore semaphore = (Semaphore) lock;
			synchronized (semaphore) {
				if (semaphore.availablePermits() == 0) {
					semaphore.release();
				}
			}
		}
	}
}
