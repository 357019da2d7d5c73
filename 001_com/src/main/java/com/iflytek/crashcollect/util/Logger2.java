package com.iflytek.crashcollect.util;

/** The first part's name for the crash library's one logger, com.iflytek.crashcollect.i.Logger. */
public class Logger2 extends com.iflytek.crashcollect.i.Logger {
}
