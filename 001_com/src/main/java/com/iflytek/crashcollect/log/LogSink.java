/*
 * Receives log lines by level and tag, with an optional Throwable, and returns the collected text
 * from getLog.
 */
package com.iflytek.crashcollect.log;

/** Where XLog keeps the app's custom log. */
public interface LogSink {

    String getLog();

    void log(String level, String tag, String message);

    void log(String level, String tag, String message, Throwable tr);

    void setMaxSize(int maxSize);
}
