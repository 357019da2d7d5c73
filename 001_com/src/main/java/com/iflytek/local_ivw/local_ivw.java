/*
 * Declares the native entry points of the wake-word engine and loads liblocal_ivw.so when the
 * class is first used; wIVWCreantinst returns a String, and the per-session calls take a String
 * sid.
 */
package com.iflytek.local_ivw;

/** JNI binding of the local wake-word engine. */
public class local_ivw {
	static {
		// If this load fails, class initialisation fails, and every later use of the class fails
		// with it.
		System.loadLibrary("local_ivw");
	}

	public static native int wIvwInit(String params);

	public static native int wIvwResourceadd(int id, String type, byte[] data, int flag, int len);

	public static native String wIVWCreantinst(String name);

	public static native int wIvwSetparams(String sid, String name, String value);

	public static native int wIvwStart(String sid, String funcName, Object callback);

	public static native int wIvwAudiowrite(String sid, byte[] data, int len);

	public static native int wIvwDestoryinst(String sid);

	public static native int wIvwResourcedel(int id, String type);

	public static native int wIvwUninit();
}
