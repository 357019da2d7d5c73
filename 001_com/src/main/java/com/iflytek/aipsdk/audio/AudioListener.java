/*
 * Receives recorded buffers with their valid length, or an error code on failure.
 */
package com.iflytek.aipsdk.audio;

public interface AudioListener {
	void onRecordBuffer(byte[] buffer, int length);

	void onError(int errorCode);
}
