/*
 * Asks native code for a thread's name by thread id, splits the returned text at its last space
 * into name and id, then looks the name up among the collected Java thread infos. It returns null
 * when the native text is blank, starts with "Failed", or cannot be split and parsed.
 */
package com.iflytek.crashcollect.nativecrash;

import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;
import com.iflytek.crashcollect.i.DynamicInfoUtils;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;

/**
 * 类说明：native的Thread帮助类
 */
public class ThreadHelper {
	
	/**
	 * 根据线程ID获取当前线程，组装成threadinfo
	 */
	public static ThreadInfo getThreadByTid(int id) {
		String threadNameAndID = ThreadJni.getThreadName(id);
		if (StringUtil.isBlank(threadNameAndID) || threadNameAndID.startsWith("Failed")) {
			return null;
		}
		int threadId = 0;
		String threadName = null;
		try {
			// For "main 1234" the tail after the last space gives 1234 and the head gives "main";
			// with no space at all, one of the two substrings throws and null is returned. The
			// parsed id is only logged, and the lookup uses the name alone.
			threadId = Integer.valueOf(threadNameAndID.substring(threadNameAndID.lastIndexOf(' ') + 1));
			threadName = threadNameAndID.substring(0, threadNameAndID.lastIndexOf(' '));
		} catch (Exception e) {
			if (Logger.isDebugEnabled()) {
				Logger.error("ThreadHelper", "getThreadById | error", e);
			}
			return null;
		}
		
		Logger.debug("ThreadHelper", "getThreadByTid | tid = " + id + ", threadId = "
				+ threadId + ", threadName = " + threadName);
		
		return DynamicInfoUtils.getThreadInfoByName(threadName);
	}
	
}
