/*
 * Runs on the Looper passed in, so onInit reaches the listener on that thread with msg.arg1 as the
 * code. Other message ids are ignored, and so is message 0 when no listener is set.
 */
package com.iflytek.aipsdk.asr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Tells the recognizer's InitListener on the main thread that the engine is ready (message 0). */
class UiHandler extends Handler {
	private final SpeechRecognizer recognizer;

	UiHandler(SpeechRecognizer recognizer, Looper looper) {
		super(looper);
		this.recognizer = recognizer;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0 && recognizer.mInitListener != null) {
			recognizer.mInitListener.onInit(msg.arg1);
		}
	}
}
