/*
 * Singleton that writes recorder output straight into a PCM file. start opens the file and begins
 * a 16 kHz, 16-bit, mono recorder with this object as its callback. onAudioData appends each
 * chunk, and stop halts the recorder before closing the file. The recorder and stream fields are
 * guarded by the instance lock.
 */
package pingan.speech.util;

import com.iflytek.aipsdk.util.SpeechError;

import java.io.FileOutputStream;
import java.io.IOException;

/** Records the microphone into getRecordPath() (16 kHz mono PCM); used to probe the permission. */
public class AudioRecorder implements com.iflytek.aipsdk.audio.AudioRecordCallback {
	private static AudioRecorder instance;
	private com.iflytek.aipsdk.audio.AudioRecorder recorder;
	private FileOutputStream out;

	public static synchronized AudioRecorder getInstance() {
		if (instance == null) {
			instance = new AudioRecorder();
		}
		return instance;
	}

	public static String getRecordPath() {
		return FileUtil.getSdkDir() + "record_check.pcm";
	}

	/** 0 when recording started, else the recorder's error code. */
	public synchronized int start() throws IOException {
		new java.io.File(FileUtil.getSdkDir()).mkdirs();
		out = new FileOutputStream(getRecordPath());
		recorder = new com.iflytek.aipsdk.audio.AudioRecorder(16000, 16, 1, 40);
		try {
			recorder.startRecording(this);
		} catch (SpeechError e) {
			recorder = null;
			return e.getErrorCode();
		}
		return 0;
	}

	public void stop() {
		com.iflytek.aipsdk.audio.AudioRecorder r;
		// The recorder is taken and cleared under the lock but stopped outside it, because
		// onAudioData also needs the lock, and stopping while holding it could block a pending
		// data callback.
		synchronized (this) {
			r = recorder;
			recorder = null;
		}
		if (r != null) {
			r.stopRecording(true);
		}
		synchronized (this) {
			FileUtil.closeStream(out);
			out = null;
		}
	}

	/** Bytes recorded, -1 when there is no recording. */
	public long getRecordSize() {
		java.io.File f = new java.io.File(getRecordPath());
		// -1 tells "no file" apart from an empty recording, which gives 0.
		return f.exists() ? f.length() : -1;
	}

	@Override
	public synchronized void onAudioData(byte[] data, int offset, int len) {
		try {
			if (out != null) {
				out.write(data, offset, len);
			}
		} catch (IOException e) {
			PALogUtil.e("AudioRecorder", "write:" + e);
		}
	}

	@Override
	public void onRecordStarted(boolean success) {
	}

	@Override
	public void onRecordReleased() {
	}

	@Override
	public void onError(SpeechError error) {
		PALogUtil.e("AudioRecorder", "onError:" + error);
	}
}
