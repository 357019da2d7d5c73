/*
 * Single-method contract; an implementation receives the app context together with the stored
 * crash.
 */
package com.iflytek.crashcollect.processor;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;

/** What is done with a crash once it is stored. */
public interface CrashProcessor {

    void process(Context context, CrashInfo crashInfo);
}
