/*
 * Creates its own HandlerThread per instance, so wakeUp runs serially off the caller's thread in
 * posting order. Messages lacking arg1 1 or a byte[] obj are dropped.
 */
package com.iflytek.aipsdk.ivw;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/** Hands recorded frames (arg1 1, obj byte[]) to IvwAudioHelper.wakeUp on its own thread. */
class AudioHandler extends Handler {
	private final IvwAudioHelper helper;

	AudioHandler(IvwAudioHelper helper) {
		super(newLooper());
		this.helper = helper;
	}

	private static Looper newLooper() {
		HandlerThread thread = new HandlerThread("IvwAudioHelper");
		thread.start();
		return thread.getLooper();
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.arg1 == 1 && msg.obj instanceof byte[]) {
			helper.wakeUp((byte[]) msg.obj);
		}
	}
}
