/*
 * getIdByName asks Resources.getIdentifier within the app's own package, which gives 0 when no
 * such resource exists.
 */
package com.iflytek.bio_feature;

import android.content.Context;

/**
 * Looks up resource ids by name, so the library needs no generated R class.
 */
public class MResource {
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
