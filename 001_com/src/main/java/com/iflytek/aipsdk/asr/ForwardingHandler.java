/*
 * Runs on the looper given at construction and turns messages posted by
 * RecognizerListenerForwarder into calls on its wrapped client listener. The message what code
 * picks the callback, arg1 carries the volume or the last-result flag, and obj carries the
 * payload.
 */
package com.iflytek.aipsdk.asr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.util.Logs;

class ForwardingHandler extends Handler {
	final RecognizerListenerForwarder owner;

	ForwardingHandler(RecognizerListenerForwarder owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		// With no listener set, the message is dropped and super.handleMessage is not reached.
		if (null == this.owner.listener) {
			return;
		}
		switch (msg.what) {
		case 0:
			Logs.e("AIPSDK",
					new StringBuilder()
							.append("[")
							.append(Thread.currentThread().getName())
							.append("][")
							.append("SpeechRecognizerImpl")
							.append("][handleMessage] ")
							.append("[Line ")
							.append(Thread.currentThread().getStackTrace()[2]
									.getLineNumber()).append("] ")
							.append("onError:").append(msg.obj)
							.toString());
			this.owner.listener.onError((SpeechError) msg.obj);
			break;
		case 1:
			this.owner.listener.onVolumeChanged(msg.arg1, (byte[]) msg.obj);
			break;
		case 3:
			this.owner.listener.onEndOfSpeech();
			break;
		case 2:
			this.owner.listener.onBeginOfSpeech();
			break;
		// arg1 equal to 1 marks the final result; the same result then goes to accumulateResult,
		// which builds the running text passed to onSpicedResult.
		case 4:
			RecognizerResult recognizerResult = (RecognizerResult) msg.obj;
			this.owner.listener.onResult(recognizerResult, msg.arg1 == 1);
			this.owner.accumulateResult(recognizerResult,
					Boolean.valueOf(msg.arg1 == 1));
			break;
		case 7:
			String sid = (String) msg.obj;
			this.owner.listener.onSessionID(sid);
			break;
		// obj holds a nested Message built by onEvent, whose fields are unpacked into onEvent's
		// arguments.
		case 6:
			Message m = (Message) msg.obj;
			this.owner.listener.onEvent(m.what, m.arg1, m.arg2,
					(Bundle) m.obj);
			break;
		case 8:
			this.owner.listener.onEosEnd();
			break;
		default:
			break;
		}

		super.handleMessage(msg);
	}
}
