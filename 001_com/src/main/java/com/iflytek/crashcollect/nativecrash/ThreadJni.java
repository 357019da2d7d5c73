package com.iflytek.crashcollect.nativecrash;

/** Native thread lookups; the symbols live in libNativeCrashCollect, loaded by NaitveCrashCollect. */
public class ThreadJni {

    /** "name tid" of the process's thread with that tid. */
    public static native String getThreadName(int tid);
}
