/*
 * Carries the text and the numeric code together, text first.
 */
package com.iflytek.aipsdk.ivw;

/** Result of IvwAudioHelper.initIvw: code 0 with "init success", else the failing step. */
public interface IvwAudioInitListener {
	void onIvwAudioInit(String msg, int code);
}
