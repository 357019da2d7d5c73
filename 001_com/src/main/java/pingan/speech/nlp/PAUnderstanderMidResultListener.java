/*
 * ExBaseListener extension whose result callback also flags the last chunk.
 */
package pingan.speech.nlp;

import pingan.speech.base.ExBaseListener;

public interface PAUnderstanderMidResultListener extends ExBaseListener {
    void onResult(String result, boolean isLast);
}
