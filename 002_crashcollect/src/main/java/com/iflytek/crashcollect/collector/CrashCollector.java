/*
 * Lifecycle contract: init with a callback, then start, and finally stop.
 */
package com.iflytek.crashcollect.collector;

/** A crash monitor: once started it hands each crash it catches to its callback. */
public interface CrashCollector {

    void init(CrashCallback callback);

    void start();

    void stop();
}
