/*
 * Declares recognizer operations: startListening, fileRecognizer and prepareWriteAudio take a
 * listener, while writeAudio passes a raw byte range.
 */
package pingan.speech.asr;

public interface PARecognizerInterface {
	int startListening(PARecognizerListener recognizerListener);

	void stopListening();

	boolean isListening();

	void cancel();

	void destroy();

	int fileRecognizer(String filePath, PARecognizerListener listener);

	int writeAudio(byte[] audio, int offset, int length);

	int prepareWriteAudio(PARecognizerListener listener);

	void stopWriteAudio();

	boolean setParams(String key, String value);
}
