/*
 * Base for upload strategies that gives subclasses the shared settings instance through the
 * preferences field.
 */
package com.iflytek.crashcollect.crashupload.strategy;

import android.content.Context;

import com.iflytek.crashcollect.settings.Settings;
import com.iflytek.crashcollect.settings.SettingsManager;

/** A strategy's daily counts are kept in the crash library's settings. */
public abstract class AbstractStrategy implements Strategy {

    protected Settings preferences;

    public AbstractStrategy(Context context) {
        preferences = SettingsManager.getInstance();
    }
}
