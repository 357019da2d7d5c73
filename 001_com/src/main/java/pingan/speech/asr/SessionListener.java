/*
 * Extends the empty ExBaseListener marker with one callback receiving a session id.
 */
package pingan.speech.asr;

import pingan.speech.base.ExBaseListener;

public interface SessionListener extends ExBaseListener {
	void onSessionId(String sessionId);
}
