package com.iflytek.crashcollect;

import android.util.Log;

import com.iflytek.crashcollect.log.LogBuffer;
import com.iflytek.crashcollect.log.LogSink;
import com.iflytek.crashcollect.util.Logger2;

/**
 * Static front for a LogSink. Every message goes to the LogBuffer, and it is also printed to
 * Logcat only when Logger2 debug mode is on.
 */
public class XLog {
	private static LogSink logger;//日志接口

	static {
		// This is the only place logger is assigned.
		logger = new LogBuffer();//获取实例
	}

	public static void v(String tag, String msg) {
		if (logger == null) {
			return;
		}
		// A null tag becomes "" and a null message becomes the text "null" before reaching both
		// Log and the sink.
		if (tag == null) {
			tag = "";
		}
		if (msg == null) {
			msg = "null";
		}
		if (Logger2.isDebug()) {
			Log.v(tag, msg);
		}
		logger.write("V", tag, msg);
	}

	public static void d(String tag, String msg) {
		if (logger == null) {
			return;
		}
		if (tag == null) {
			tag = "";
		}
		if (msg == null) {
			msg = "null";
		}
		if (Logger2.isDebug()) {
			Log.d(tag, msg);
		}
		logger.write("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		if (logger == null) {
			return;
		}
		if (tag == null) {
			tag = "";
		}
		if (msg == null) {
			msg = "null";
		}
		if (Logger2.isDebug()) {
			Log.i(tag, msg);
		}
		logger.write("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		if (logger == null) {
			return;
		}
		if (tag == null) {
			tag = "";
		}
		if (msg == null) {
			msg = "null";
		}
		if (Logger2.isDebug()) {
			Log.w(tag, msg);
		}
		logger.write("W", tag, msg);
	}

	public static void e(String tag, String msg) {
		if (logger == null) {
			return;
		}
		if (tag == null) {
			tag = "";
		}
		if (msg == null) {
			msg = "null";
		}
		if (Logger2.isDebug()) {
			Log.e(tag, msg);
		}
		logger.write("E", tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (logger == null) {
			return;
		}
		if (tag == null) {
			tag = "";
		}
		// In the Throwable overload, a null message becomes "" rather than "null".
		if (msg == null) {
			msg = "";
		}
		if (Logger2.isDebug()) {
			Log.e(tag, msg, tr);
		}
		logger.write("E", tag, msg, tr);
	}

	/**
	 * 设置日志缓存大小
	 * @param maxSize
	 */
	public static void setCache(int maxSize) {
		if (logger == null) {
			return;
		}
		logger.setCacheSize(maxSize);
	}

	/**
	 * 以String 返回当前缓存中的业务方打点
	 * @return
	 */
	public static String getCurrentCustomLog() {
		// Returns null only when there is no sink. Otherwise it returns the buffered custom log as
		// one string.
		if (logger == null) {
			return null;
		}
		return logger.getCurrentLog();
	}

}
