/*
 * Subclasses read these parameters when building a session, e.g. SpeechSynthesizer reads "params";
 * keys are stored verbatim.
 */
package com.iflytek.aipsdk.common;

import com.iflytek.aipsdk.param.HashParam;

/**
 * Base of the speech services: keeps the session parameters set by the caller.
 */
public class SpeechServiceBase {
	protected HashParam mSessionParams = new HashParam();

	public SpeechServiceBase() {
	}

	/** A null value clears the key. */
	public boolean setParameter(String key, String value) {
		// A null or empty key is rejected with false, and nothing is stored.
		if (key == null || key.length() == 0) {
			return false;
		}
		mSessionParams.putParam(key, value);
		return true;
	}

	public String getParameter(String key) {
		return mSessionParams.getString(key);
	}
}
