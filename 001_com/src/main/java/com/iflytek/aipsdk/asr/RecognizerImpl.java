/*
 * Starting a recognition is refused with 21002 while the previous session still runs. Otherwise it
 * builds a fresh MscRecognizer on the one shared handler thread, using the parameters last passed
 * to setParameter. writeAudio, stop and cancel act on whatever session start created last, so they
 * need start to have run first. release cancels synchronously and quits the thread only when
 * nothing still reports running.
 */
package com.iflytek.aipsdk.asr;

import android.content.Context;
import android.os.HandlerThread;

import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.util.Logs;

import java.util.concurrent.Semaphore;

/**
 * Runs one MscRecognizer session at a time on the recognizer thread. The engine lock taken on
 * start is given back by RecognizerListenerForwarder when the session ends.
 */
class RecognizerImpl {
	private final Context context;
	private final HandlerThread thread;
	private HashParam mParams = new HashParam();
	MscRecognizer session = null;
	/**
	 * Points at the same object as session after each start; it is kept beside lock, which the
	 * forwarder gives back.
	 */
	Object engineHandle = null;
	/**
	 * One permit; start takes it without blocking.
	 */
	final Semaphore lock = new Semaphore(1);
	volatile boolean finished = true;

	RecognizerImpl(Context context) {
		this.context = context;
		this.thread = new HandlerThread("MscRecognizer");
		this.thread.start();
	}

	void setParameter(HashParam params) {
		mParams = params;
	}

	synchronized int start(RecognizerListener listener) {
		if (isRunning()) {
			Logs.e("AIPSDK", "[RecognizerImpl][start] session is running");
			return 21002;
		}
		// A failed tryAcquire only logs, and the new session still starts.
		if (!lock.tryAcquire()) {
			Logs.w("AIPSDK", "[RecognizerImpl][start] engine lock still held by the last session");
		}
		finished = false;
		session = new MscRecognizer(context, mParams, thread);
		engineHandle = session;
		session.startListening(new RecognizerListenerForwarder(this, listener));
		return 0;
	}

	boolean isRunning() {
		return session != null && session.isRunning();
	}

	int writeAudio(byte[] buffer, int offset, int length) {
		session.onAudioData(buffer, offset, length);
		return 0;
	}

	void stop() {
		session.stopListening(false);
	}

	void cancel(boolean async) {
		session.cancel(async);
	}

	String getSessionId() {
		return session == null ? "" : session.getSessionID();
	}

	/** Cancels a running session; true once nothing runs. */
	boolean release() {
		// Cancels with async false, then checks again: if the session still reports running, false
		// is returned and the thread stays alive.
		if (isRunning()) {
			session.cancel(false);
		}
		if (isRunning()) {
			return false;
		}
		thread.quitSafely();
		return true;
	}
}
