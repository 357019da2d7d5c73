/*
 * The description is "error " plus the code for coded errors, or the cause's toString for wrapped
 * ones. getMessage appends the code in parentheses, e.g. "error 20006 (20006)".
 */
package com.iflytek.aipsdk.util;

/**
 * Error of the speech engine: an error code (engine or SDK) with its description.
 */
public class SpeechError extends Exception {
	private int mErrorCode = 0;

	public SpeechError(int errorCode) {
		super("error " + errorCode);
		this.mErrorCode = errorCode;
	}

	public SpeechError(Exception e) {
		super(e);
		// Wrapping keeps a SpeechError's code; any other exception gets -1.
		this.mErrorCode = e instanceof SpeechError ? ((SpeechError) e).getErrorCode() : -1;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorDescription() {
		return super.getMessage();
	}

	@Override
	public String getMessage() {
		return getErrorDescription() + " (" + mErrorCode + ")";
	}
}
