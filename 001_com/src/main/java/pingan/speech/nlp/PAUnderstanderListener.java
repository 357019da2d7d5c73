/*
 * Receives volume, begin and end of speech, a result string, or an error.
 */
package pingan.speech.nlp;

public interface PAUnderstanderListener {
    void onVolumeChanged(int volume);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(String result);

    void onError(int errorCode, String error);
}
