/*
 * Template for crash processors: process only forwards to handleCrash, which each subclass
 * supplies, so all processing logic lives in handleCrash.
 */
package com.iflytek.crashcollect.processor;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;

public abstract class BaseCrashProcessor implements CrashProcessor {

    @Override
    public void process(Context context, CrashInfo crashInfo) {
        handleCrash(context, crashInfo);
    }

    public abstract void handleCrash(Context context, CrashInfo crashInfo);

    /** Called by a processor when it has finished with its crash. */
    protected void onCrashHandled() {
    }
}
