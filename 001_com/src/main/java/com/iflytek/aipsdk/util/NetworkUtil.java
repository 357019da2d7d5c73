/*
 * checkNetwork returns normally only when the active network reports it is connected; a missing
 * ConnectivityManager counts as no network.
 */
package com.iflytek.aipsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	/** PASpeechSDKError.ERROR_NO_NETWORK */
	private static final int ERROR_NO_NETWORK = 20001;

	/** Throws SpeechError 20001 when no network is connected. */
	public static void checkNetwork(Context context) throws SpeechError {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			throw new SpeechError(ERROR_NO_NETWORK);
		}
	}
}
