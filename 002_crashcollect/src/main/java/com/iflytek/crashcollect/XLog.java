/*
 * Static logging front end. Each level method replaces a null tag with an empty string and a null
 * message with the text "null". It mirrors the entry to Android logcat only while
 * Logger.isDebugEnabled() is true, and always hands it to the shared LogSink with a one-letter
 * level code. The sink is one static LogBuffer used by all callers; setCache resizes it and
 * getCurrentCustomLog reads its collected text back.
 */
package com.iflytek.crashcollect;

import android.util.Log;

import com.iflytek.crashcollect.log.LogBuffer;
import com.iflytek.crashcollect.log.LogSink;
import com.iflytek.crashcollect.i.Logger;

/**
 * 日志
 */
public class XLog {

    /**
     * Private and assigned only here, so it stays non-null and the null guards in each method
     * never return early.
     */
    private static LogSink logger = new LogBuffer();

    /**
     * verbose
     * @param tag tag
     * @param message message
     */
    public static void v(String tag, String message) {
        if (logger == null) {
            return;
        }
        if (null == tag) {
            tag = "";
        }
        if (null == message) {
            message = "null";
        }
        // Logcat output depends on debug mode, but the sink below receives the entry in every
        // mode, so entries are buffered in release builds too.
        if(Logger.isDebugEnabled()) {
            Log.v(tag, message);
        }
        logger.log("V", tag, message);
    }

    /**
     * debug
     * @param tag tag
     * @param message message
     */
    public static void d(String tag, String message) {
        if (logger == null) {
            return;
        }
        if (null == tag) {
            tag = "";
        }
        if (null == message) {
            message = "null";
        }
        if(Logger.isDebugEnabled()) {
            Log.d(tag, message);
        }
        logger.log("D", tag, message);
    }

    /**
     * info
     * @param tag tag
     * @param message message
     */
    public static void i(String tag, String message) {
        if (logger == null) {
            return;
        }
        if (null == tag) {
            tag = "";
        }
        if (null == message) {
            message = "null";
        }
        if(Logger.isDebugEnabled()) {
            Log.i(tag, message);
        }
        logger.log("I", tag, message);
    }

    /**
     * warn
     * @param tag tag
     * @param message message
     */
    public static void w(String tag, String message) {
        if (logger == null) {
            return;
        }
        if (null == tag) {
            tag = "";
        }
        if (null == message) {
            message = "null";
        }
        if(Logger.isDebugEnabled()) {
            Log.w(tag, message);
        }
        logger.log("W", tag, message);
    }

    /**
     * error
     * @param tag tag
     * @param message message
     */
    public static void e(String tag, String message) {
        if (logger == null) {
            return;
        }
        if (null == tag) {
            tag = "";
        }
        if (null == message) {
            message = "null";
        }
        if(Logger.isDebugEnabled()) {
            Log.e(tag, message);
        }
        logger.log("E", tag, message);
    }

    /**
     * error
     * @param tag tag
     * @param message message
     * @param throwable throwable
     */
    public static void e(String tag, String message, Throwable throwable) {
        if (logger == null) {
            return;
        }
        if (null == tag) {
            tag = "";
        }
        // Unlike the two-argument levels, a null message becomes an empty string here rather than
        // "null". The throwable goes to both logcat and the sink as given.
        if (null == message) {
            message = "";
        }
        if(Logger.isDebugEnabled()) {
            Log.e(tag, message, throwable);
        }
        logger.log("E", tag, message, throwable);
    }

    /**
     * Forwards the count unchanged to the sink's setMaxSize, with no range check here.
     */
    public static void setCache(int cacheCount) {
        if (logger == null) {
            return;
        }
        logger.setMaxSize(cacheCount);
    }


    /**
     * 获取当前的日志缓存信息
     * @return 日志信息
     */
    public static String getCurrentCustomLog() {
        // Returns the sink's getLog() text as is; the null return applies only when no sink is
        // set.
        if (logger == null) {
            return null;
        }
        return logger.getLog();
    }
}
