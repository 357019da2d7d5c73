/*
 * mode starts at 0 and nothing here changes it, so getMode returns 0.
 */
package com.iflytek.aipsdk.common;

/** Engine initialisation mode: 0 plain, 1 with device id and certificate path. */
public class SpeechConfig {
	private static int mode = 0;

	public static int getMode() {
		return mode;
	}
}
