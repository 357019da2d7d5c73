/*
 * Receives the result code of engine initialisation; SpeechSynthesizer always passes 0.
 */
package com.iflytek.aipsdk.common;

public interface InitListener {
	void onInit(int code);
}
