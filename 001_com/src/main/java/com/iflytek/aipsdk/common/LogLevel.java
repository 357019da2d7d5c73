package com.iflytek.aipsdk.common;

public enum LogLevel {
	none, error, warn, info, debug, all
}
