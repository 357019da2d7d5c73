/*
 * A single constant, none; no other level is defined here.
 */
package com.iflytek.aipsdk.common;

public enum LogLevel {
	none
}
