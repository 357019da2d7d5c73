/*
 * init accepts a Context and returns at once, storing nothing.
 */
package com.iflytek.aipsdk.common;

import android.content.Context;

/** SdkConfig.init calls init; nothing in the SDK reads the context back, so it keeps none. */
public class ContextHelper {
	public static void init(Context context) {
	}
}
