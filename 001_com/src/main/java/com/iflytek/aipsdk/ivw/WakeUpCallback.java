/*
 * Forwards a heard keyword and its id to the helper's listener as read at call time. With no
 * listener the event is dropped, and 0 is returned to the engine either way.
 */
package com.iflytek.aipsdk.ivw;

/** Object the wake-word engine calls back by the method name given to wIvwStart. */
class WakeUpCallback {
	private final IvwAudioHelper helper;

	WakeUpCallback(IvwAudioHelper helper) {
		this.helper = helper;
	}

	/** Called by the engine when a keyword is heard. */
	int func_wake_up(String keyword, int id) {
		IvwAudioListener listener = helper.mListener;
		if (listener != null) {
			listener.onWakeUp(keyword, id);
		}
		return 0;
	}
}
