/*
 * Receives recognition events: volume, speech begin and end, results flagged last, errors.
 */
package pingan.speech.asr;

public interface PARecognizerListener {
	void onVolumeChanged(int volume);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(String result, boolean isLast);

	void onError(int errorCode,String errorInfo);

	void onEosEnd();
}
