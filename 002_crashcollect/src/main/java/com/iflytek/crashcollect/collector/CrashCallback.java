/*
 * Single callback through which monitors deliver each crash they catch.
 */
package com.iflytek.crashcollect.collector;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;

/** Receives the crashes the monitors catch. */
public interface CrashCallback {

    void onCrash(CrashInfo crash);
}
