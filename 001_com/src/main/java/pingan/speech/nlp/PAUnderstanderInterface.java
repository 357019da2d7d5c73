/*
 * Declares a language-understanding engine: listening or pushing audio with a
 * PAUnderstanderListener, file recognition, text analysis with a result listener, plus parameters,
 * cancel and destroy.
 */
package pingan.speech.nlp;

public interface PAUnderstanderInterface {
    int startListening(PAUnderstanderListener listener);

    void stopListening();

    boolean isListening();

    void cancel();

    void destroy();

    boolean setParams(String key, String value);

    int writeAudio(byte[] buffer, int offset, int length);

    int prepareWriteAudio(PAUnderstanderListener listener);

    void stopWriteAudio();

    int fileRecognizer(String filePath, PAUnderstanderListener listener);

    int analyseText(String text, PAUnderstanderResultListener listener);
}
