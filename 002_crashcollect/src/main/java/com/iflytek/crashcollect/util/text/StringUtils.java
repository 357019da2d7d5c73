package com.iflytek.crashcollect.util.text;

/** The name several crash classes use for com.iflytek.crashcollect.i.f.StringUtil. */
public class StringUtils extends com.iflytek.crashcollect.i.f.StringUtil {
}
