/*
 * SpeechSynthesizer calls onSessionID, onBufferData and onBufferProgress on the session thread,
 * and onSpeakBegin, onSpeakProgress and onCompleted on the player thread. The pause and resume
 * callbacks run on the caller's thread.
 */
package com.iflytek.aipsdk.tts;

import android.os.Bundle;

import com.iflytek.aipsdk.util.SpeechError;

public interface SynthesizerListener {
	void onSpeakBegin();

	void onBufferProgress(int percent, int beginPos, int endPos, String info);

	void onSpeakPaused();

	void onSpeakResumed();

	void onSpeakProgress(int percent, int beginPos, int endPos);

	void onCompleted(SpeechError error);

	void onBufferCompleted(String path, int code);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	void onPreError(int errorCode);

	void onSessionID(String sid);

	void onBufferData(byte[] data);
}
