/*
 * FileObserver that forwards every event and file name it receives to the owning AnrCrashHandler,
 * on the observer's own thread.
 */
package com.iflytek.crashcollect.trace;

import android.os.FileObserver;

/**
 * 监听文件生成
 */
class AnrFileObserver extends FileObserver {
	private final AnrCrashHandler owner;

	AnrFileObserver(AnrCrashHandler owner, String path, int mask) {
		super(path, mask);
		this.owner = owner;
	}

	public void onEvent(int event, String fileName) {
		owner.handleTraceFileEvent(event,fileName);
	}

}
