/*
 * Public mutable fields so the native side can set them directly.
 */
package com.iflytek.msc;

/**
 * Output of JniSpeex calls, written by the native side.
 */
public class JniSpeexOut {
	public long handle;
	public byte[] speexdata;
}
