/*
 * Handles a crash by writing one debug log line; the context and crash info are otherwise ignored.
 */
package com.iflytek.crashcollect.processor;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.Logger;

/**
 * <p>
 * 描述：默认的处理
 * </p>
 */
public class DefaultCrashProcessor extends BaseCrashProcessor {
    private final static String TAG = "e";
    @Override
    public void handleCrash(Context context, CrashInfo crashInfo) {
        Logger.debug(TAG, "handleCrash");
    }
}
