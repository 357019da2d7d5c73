/*
 * With max, sendMsg also ignores its delay argument.
 */
package com.iflytek.aipsdk.common;

/** How SessionBase.sendMsg queues a message: normal appends it, max puts it at the front. */
public enum RecognizeMode {
	normal, max
}
