/*
 * onRecordStarted precedes the data frames; only data[offset, offset+len) is valid, and
 * AudioRecorder reuses the array between calls.
 */
package com.iflytek.aipsdk.audio;

import com.iflytek.aipsdk.util.SpeechError;

/** Callbacks of AudioRecorder, called on its recording thread. */
public interface AudioRecordCallback {
	void onRecordStarted(boolean success);

	void onRecordReleased();

	void onAudioData(byte[] data, int offset, int len);

	void onError(SpeechError error);
}
