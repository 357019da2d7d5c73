/*
 * Each call runs its mt_scylla request synchronously and reports to the listener on the calling
 * thread. upload and download append ",token=" and the token saved by a successful login on that
 * thread. A thread that never logged in sends an empty token.
 */
package com.iflytek.aipsdk.personal;

import com.iflytek.mt_scylla.mt_scylla;

import java.nio.charset.StandardCharsets;

/**
 * Personal data of a user on the engine: login gives a token, upload/download/delete carry it.
 * The token is kept per calling thread, so calls for different uids on their own threads don't mix.
 */
public class PersRes {
	private final mt_scylla mScylla = new mt_scylla();
	private final ThreadLocal<String> token = ThreadLocal.withInitial(() -> "");

	public PersRes() {
	}

	public void login(String params, String unused, IPersResListener listener) {
		// The engine writes the token, or a failure text, into this buffer as a zero-terminated
		// string.
		byte[] tokenBuf = new byte[256];
		int ret = mScylla.SCYMTPersLogin(params, tokenBuf);
		String text = cString(tokenBuf);
		if (ret == 0) {
			token.set(text);
		}
		if (listener != null) {
			// On success the listener sees "login success" rather than the token; on failure it
			// sees the text the buffer holds.
			listener.onLoginResult(ret == 0 ? "login success" : text, ret);
		}
	}

	public void upload(String params, byte[] data, String unused, IPersResListener listener) {
		byte[] response = new byte[1024];
		int len = data == null ? 0 : data.length;
		int ret = mScylla.SCYMTUploadData(params + ",token=" + token.get(), data, len, response);
		if (listener != null) {
			listener.onUploadResult(cString(response), ret);
		}
	}

	public void download(String params, String unused, IPersResListener listener) {
		byte[] response = new byte[1024];
		int[] len = new int[1];
		int[] encodeSize = new int[1];
		byte[] data = mScylla.SCYMTDownloadData(params + ",token=" + token.get(), len, encodeSize, response);
		if (listener != null) {
			// The code is 0 for any returned array and -1 for null.
			listener.onDownloadResult(data, data == null ? -1 : 0);
		}
	}

	/**
	 * Decodes up to the first zero byte, or the whole buffer when there is none.
	 */
	private static String cString(byte[] buf) {
		int n = 0;
		while (n < buf.length && buf[n] != 0) {
			n++;
		}
		return new String(buf, 0, n, StandardCharsets.UTF_8);
	}
}
