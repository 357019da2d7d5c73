/*
 * Callbacks a client implements to receive recognition progress: volume, speech start and end,
 * plain and accumulated results, end of stream, session id, errors, events and wake-up.
 */
package com.iflytek.aipsdk.asr;

import android.os.Bundle;

import com.iflytek.aipsdk.util.SpeechError;

public interface RecognizerListener {
	void onVolumeChanged(int volume, byte[] buffer);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(RecognizerResult recognizerResult, boolean isLast);

	void onSpicedResult(RecognizerResult recognizerResult, boolean isLast);

	void onEosEnd();

	void onSessionID(String sid);

	void onError(SpeechError speechError);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	void onWakeUp(String keyword, int score);
}
