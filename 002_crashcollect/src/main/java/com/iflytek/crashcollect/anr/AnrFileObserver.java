/*
 * Forwards every event for the watched directory, with its relative file name, straight to the
 * owning AnrCrashHandler.
 */
package com.iflytek.crashcollect.anr;

import android.os.FileObserver;

/**
 * 文件监听器
 */
class AnrFileObserver extends FileObserver {

    final AnrCrashHandler owner;

    AnrFileObserver(AnrCrashHandler owner,String path, int mask) {
        super(path, mask);
        this.owner = owner;
    }

    @Override
    public void onEvent(int event, String path) {
        owner.handleTraceFileEvent(event, path);
    }
}
