/*
 * isRunning treats every state except init and exited as running.
 */
package com.iflytek.aipsdk.common;

public enum SessionState {
	init, start, recording, waitresult, exited
}
