/*
 * Implements handleCrash by writing one debug log line and nothing else; the crash record itself
 * is not touched here.
 */
package com.iflytek.crashcollect.processor;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.Logger;

/** Native crashes, ANRs and Java crashes other than out-of-memory: nothing beyond storing them. */
public class NativeCrashProcessor extends BaseCrashProcessor {

    @Override
    public void handleCrash(Context context, CrashInfo crashInfo) {
        Logger.debug("NativeCrashProcessor", "handleCrash");
    }
}
