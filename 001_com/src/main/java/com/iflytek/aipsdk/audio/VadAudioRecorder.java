/*
 * Adds no behaviour of its own; recording is exactly AudioRecorder's, with the same four
 * constructor arguments.
 */
package com.iflytek.aipsdk.audio;

/** A recorder whose end of speech stops the recognition (MscRecognizer.onRecordReleased). */
public class VadAudioRecorder extends AudioRecorder {
	public VadAudioRecorder(int sampleRate, int bitsPerSample, int audioSource, int frameMs) {
		super(sampleRate, bitsPerSample, audioSource, frameMs);
	}
}
