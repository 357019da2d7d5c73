/*
 * Builds a new SharedPreferencesSettings on every call, so a caller that wants one shared instance
 * must keep it.
 */
package com.iflytek.crashcollect.h;

import android.content.Context;

class SettingsFactory {

    /** Settings kept in the app's SharedPreferences file of that name. */
    static Settings create(Context context, String name) {
        return new SharedPreferencesSettings(context, name);
    }
}
