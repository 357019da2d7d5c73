package com.iflytek.crashcollect.nativecrash;

/** The object the native collector is initialised with. */
public class NativeCrashCallback {
}
