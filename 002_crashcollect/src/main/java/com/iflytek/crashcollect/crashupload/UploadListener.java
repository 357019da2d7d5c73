/*
 * Callback for the outcome of one upload: success, or failure with a code and a message.
 */
package com.iflytek.crashcollect.crashupload;

public interface UploadListener {
	void onUploadSuccess();
	void onUploadFailed(int errorCode, String errorInfo);
}
