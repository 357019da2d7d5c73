/*
 * startRecording opens a mono AudioRecord, starts it, and only then spawns a reader thread that
 * reads and forwards until running turns false. Any failure while opening releases the recorder
 * and surfaces as SpeechError 20006. stopRecording clears running, waits up to a second for the
 * reader, stops the device and may release it. It then calls onRecordReleased outside the lock.
 */
package com.iflytek.aipsdk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.util.Logs;

/**
 * Records PCM from an AudioRecord on its own thread and hands it to the callback in frames of
 * frameMs milliseconds.
 */
public class AudioRecorder {
	/** PASpeechSDKError.NO_MIC_PREMISSION */
	private static final int ERROR_NO_MIC = 20006;

	private final int sampleRate;
	private final int bitsPerSample;
	private final int audioSource;
	/**
	 * Bytes per frame; e.g. 16000 Hz, 16 bit and 20 ms give 16000*2*20/1000 = 640.
	 */
	private final int frameBytes;
	private AudioRecord record;
	private AudioRecordCallback callback;
	private volatile boolean running = false;
	private Thread thread;

	public AudioRecorder(int sampleRate, int bitsPerSample, int audioSource, int frameMs) {
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.audioSource = audioSource;
		this.frameBytes = sampleRate * (bitsPerSample / 8) * frameMs / 1000;
	}

	/** Bytes per second of the recorded audio. */
	public int getByteRate() {
		return sampleRate * bitsPerSample / 8;
	}

	public synchronized void startRecording(AudioRecordCallback cb) throws SpeechError {
		callback = cb;
		// Only 8 selects 8-bit PCM; every other value records 16-bit.
		int format = bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		try {
			int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, format);
			// The buffer is the platform minimum or four frames, whichever is larger.
			record = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, format,
					Math.max(minSize, frameBytes * 4));
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new SpeechError(ERROR_NO_MIC);
			}
			record.startRecording();
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				throw new SpeechError(ERROR_NO_MIC);
			}
		} catch (SpeechError e) {
			releaseRecord();
			throw e;
		} catch (Exception e) {
			Logs.e("AIPSDK", "[AudioRecorder][startRecording] " + e);
			releaseRecord();
			throw new SpeechError(ERROR_NO_MIC);
		}
		running = true;
		// The reader captures this AudioRecord instance, so a later startRecording that replaces
		// record doesn't redirect an older loop.
		final AudioRecord rec = record;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(rec);
			}
		}, "AudioRecorder");
		thread.start();
	}

	private void readLoop(AudioRecord rec) {
		// The callback is read once, so a callback set later is not seen by this loop.
		AudioRecordCallback cb = callback;
		if (cb != null) {
			cb.onRecordStarted(true);
		}
		byte[] buffer = new byte[frameBytes];
		while (running) {
			int n = rec.read(buffer, 0, buffer.length);
			// A negative read is an AudioRecord error code; the loop stops and reports 20006 once.
			if (n < 0) {
				running = false;
				if (cb != null) {
					cb.onError(new SpeechError(ERROR_NO_MIC));
				}
				break;
			}
			// running is checked again after the blocking read, so a frame read while stopping is
			// not delivered.
			if (n > 0 && running && cb != null) {
				cb.onAudioData(buffer, 0, n);
			}
		}
	}

	public void stopRecording(boolean release) {
		AudioRecordCallback cb;
		synchronized (this) {
			if (record == null) {
				return;
			}
			running = false;
			cb = callback;
			// The join is skipped when called from the reader thread itself, which would otherwise
			// wait on itself for the full second.
			if (thread != null && thread != Thread.currentThread()) {
				try {
					thread.join(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			try {
				record.stop();
			} catch (IllegalStateException e) {
				Logs.e("AIPSDK", "[AudioRecorder][stopRecording] " + e);
			}
			// With release false, record stays set, so a later stopRecording(true) can still
			// release it.
			if (release) {
				releaseRecord();
			}
		}
		// The callback runs after the monitor is left.
		if (cb != null) {
			cb.onRecordReleased();
		}
	}

	private void releaseRecord() {
		if (record != null) {
			record.release();
			record = null;
		}
	}
}
