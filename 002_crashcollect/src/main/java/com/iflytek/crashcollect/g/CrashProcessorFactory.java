/*
 * Chooses the CrashProcessor for a CrashInfo by its type. ERROR and CATCH_EXCEPTION go to
 * DefaultCrashProcessor, and NATIVE_CRASH and ANR_CRASH go to NativeCrashProcessor. Any other type
 * goes to OomCrashProcessor when its stack mentions OutOfMemoryError, and to NativeCrashProcessor
 * otherwise. A null CrashInfo gets DefaultCrashProcessor, so the method never returns null.
 */
package com.iflytek.crashcollect.g;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.processor.CrashProcessor;
import com.iflytek.crashcollect.processor.DefaultCrashProcessor;
import com.iflytek.crashcollect.processor.NativeCrashProcessor;
import com.iflytek.crashcollect.i.f.StringUtil;

public class CrashProcessorFactory {
	public static CrashProcessor create(CrashInfo crashInfo) {
		CrashProcessor processor = null;

		if (crashInfo != null) {
			if (crashInfo.getType() == CrashInfo.ERROR
					|| crashInfo.getType() == CrashInfo.CATCH_EXCEPTION) {
				processor = new DefaultCrashProcessor();
			} else if (crashInfo.getType() == CrashInfo.NATIVE_CRASH
					|| crashInfo.getType() == CrashInfo.ANR_CRASH) { 
				processor = new NativeCrashProcessor();
			} else { // handle oom exception
				// For example, a crash of another type whose stack contains
				// java.lang.OutOfMemoryError gets OomCrashProcessor here.
				if (StringUtil.contains(crashInfo.getCrashStack(), "OutOfMemoryError")) {
					processor = new OomCrashProcessor(); // handle oom crash
				} else {
				    // NOTE: when unknown, treat it as a java crash
				    processor = new NativeCrashProcessor();
				}
			}
		} else {
			processor = new DefaultCrashProcessor();
		}

		return processor;
	}
}
