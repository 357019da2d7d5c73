/*
 * getFormat is constant; no setting is read to choose another format.
 */
package com.iflytek.aipsdk.common;

/** Engine results are handed on as Strings (format 1). */
public class ResultFormat {
	public static int getFormat() {
		return 1;
	}
}
