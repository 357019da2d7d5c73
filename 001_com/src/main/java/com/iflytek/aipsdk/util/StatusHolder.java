/*
 * Mutable holder pairing an integer status code, which starts at -1 until set, with a text.
 */
package com.iflytek.aipsdk.util;

class StatusHolder {
	private int code = -1;
	private String text;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
