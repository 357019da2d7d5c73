/*
 * ExBaseListener extension receiving a result string or an error code and message.
 */
package pingan.speech.nlp;

import pingan.speech.base.ExBaseListener;

public interface PAUnderstanderResultListener extends ExBaseListener {
    void onResult(String result);

    void onError(int code, String msg);
}
