/*
 * Callback that receives the engine's session id on the main thread.
 */
package pingan.speech.tts;

import pingan.speech.base.ExBaseListener;

public interface TTSSessionListener extends ExBaseListener{
    void onSessionId(String sid);
}
