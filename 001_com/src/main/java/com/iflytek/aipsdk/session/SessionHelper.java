/*
 * initSession ignores both arguments and returns a fresh IdGenerator id on each call.
 */
package com.iflytek.aipsdk.session;

import com.iflytek.util.IdGenerator;

/** Opens a client-side session record: returns its id (logged by the callers). */
public class SessionHelper {
	public SessionHelper() {
	}

	public <T> String initSession(String params, T unused) {
		return IdGenerator.generateId();
	}
}
