/*
 * SpeechSynthesizer's Speech implements it; localPath names the file each chunk is appended to, or
 * is null for none.
 */
package com.iflytek.aipsdk.tts;

import com.iflytek.aipsdk.util.SpeechError;

import java.util.ArrayList;

/** Callbacks of MscSynthesizer, called on its session thread. */
public interface TtsListener {
	void onSessionBegin(String sid);

	/** Audio chunks synthesized for text[beginPos..endPos]; progress 100 with the last. */
	void onResult(ArrayList<byte[]> audio, int progress, int beginPos, int endPos, String text, String localPath);

	void onAudioSaved(String localPath, int code);

	void onCompleted(SpeechError error);
}
