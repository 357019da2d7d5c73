package com.iflytek.crashcollect.util;

/** The first part's name for NetworkUtil. */
public class NetworkUtil2 extends NetworkUtil {
}
