package com.iflytek.aipsdk.common;

import android.content.Context;

/** Keeps the application context for the SDK. */
public class ContextHelper {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context == null ? null : context.getApplicationContext();
	}
}
