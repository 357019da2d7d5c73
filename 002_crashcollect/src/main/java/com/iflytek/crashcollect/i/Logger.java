/*
 * Sends all of the library's log output through android.util.Log and drops every message unless
 * one process-wide flag is on. Each level method checks the flag itself, so callers still build
 * their message strings even when nothing is printed.
 */
package com.iflytek.crashcollect.i;

import android.util.Log;

/**
 * The crash library's one logger: android.util.Log behind one debug switch
 * (UserStrategy.setDebugable sets it).
 */
public class Logger {

    /**
     * Volatile, so a change made on one thread is seen by logging calls on other threads without
     * locking; off until setDebugEnabled(true) runs.
     */
    private static volatile boolean debug = false;

    public static void setDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public static void verbose(String tag, String msg) {
        if (debug) Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        if (debug) Log.d(tag, msg, t);
    }

    public static void info(String tag, String msg) {
        if (debug) Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable t) {
        if (debug) Log.i(tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        if (debug) Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        if (debug) Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        if (debug) Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        if (debug) Log.e(tag, msg, t);
    }
}
