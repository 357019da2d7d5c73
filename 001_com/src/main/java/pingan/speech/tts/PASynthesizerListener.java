/*
 * Receives speech synthesis events: buffering reports a percent and a position range, and playback
 * reports the same plus pause and resume. Completion carries the error, and onEvent passes through
 * raw engine events.
 */
package pingan.speech.tts;

import android.os.Bundle;

import com.iflytek.aipsdk.util.SpeechError;

/** Callbacks of PASynthesizer.startSpeaking. */
public interface PASynthesizerListener {
	void onSpeakBegin();

	void onBufferProgress(int percent, int beginPos, int endPos, String info);

	void onSpeakPaused();

	void onSpeakResumed();

	void onSpeakProgress(int percent, int beginPos, int endPos);

	/** error is null on success. */
	void onCompleted(SpeechError error);

	void onBufferCompleted(String path, int code);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	void onPreError(int errorCode);
}
