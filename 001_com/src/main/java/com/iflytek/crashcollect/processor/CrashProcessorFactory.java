/*
 * Picks a crash processor for a CrashInfo by its type and, for the remaining types, by its stack
 * text.
 */
package com.iflytek.crashcollect.processor;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.f.StringUtil;

/**
 * <p>
 * 描述： 错误的处理工厂
 * </p>
 */
public class CrashProcessorFactory {
    public static CrashProcessor create(CrashInfo crashInfo) {
        BaseCrashProcessor crashProcessor;
        // A null CrashInfo, an ERROR or a CATCH_EXCEPTION gets DefaultCrashProcessor, while
        // NATIVE_CRASH and ANR_CRASH get NativeCrashProcessor.
        if (crashInfo == null) {
            crashProcessor = new DefaultCrashProcessor();
        } else if (crashInfo.getType() == CrashInfo.NATIVE_CRASH || crashInfo.getType() == CrashInfo.ANR_CRASH) {
            crashProcessor = new NativeCrashProcessor();
        } else if (crashInfo.getType() == CrashInfo.ERROR || crashInfo.getType() == CrashInfo.CATCH_EXCEPTION) {
            crashProcessor = new DefaultCrashProcessor();
        } else {
            // Any other type goes to OutOfMemoryCrashProcessor when its stack contains
            // "OutOfMemoryError", and otherwise to NativeCrashProcessor.
            if(StringUtil.contains(crashInfo.getCrashStack(),"OutOfMemoryError")) {
                crashProcessor = new OutOfMemoryCrashProcessor();
            }else{
                crashProcessor = new NativeCrashProcessor();
            }
        }
        return crashProcessor;
    }
}
