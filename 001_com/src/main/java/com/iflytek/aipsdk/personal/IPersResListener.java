/*
 * Results of PersRes: the login text, the upload response text and the downloaded bytes, each with
 * a code.
 */
package com.iflytek.aipsdk.personal;

public interface IPersResListener {
	void onLoginResult(String result, int code);

	void onUploadResult(String result, int code);

	void onDownloadResult(byte[] data, int code);
}
