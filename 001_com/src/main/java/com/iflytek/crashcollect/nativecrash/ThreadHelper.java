package com.iflytek.crashcollect.nativecrash;

import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;
import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.util.ThreadUtils;
import com.iflytek.crashcollect.util.string.StringUtils;

public class ThreadHelper {
    public static ThreadInfo getThreadByTid(int tid) {
        String temp = ThreadJni.getThreadName(tid);
        // The native result is expected as "name id", with the id after the last space. For
        // example, "main 1234" gives name "main" and id 1234.
        if (!StringUtils.isEmpty((CharSequence) temp) && !(temp.startsWith("Failed"))) {
            int index;
            int threadId;
            try {
                index = temp.lastIndexOf(' ');
                threadId = Integer.valueOf(temp.substring(index + 1));
                temp = temp.substring(0, temp.lastIndexOf(' '));
            } catch (Exception e) {
                if (Logger2.isDebugging()) Logger2.error("ThreadHelper", "getThreadById | error", e);
                return null;
            }
            Logger2.debug("ThreadHelper", "getThreadByTid | tid = " + tid + ", threadId = " + threadId + ", threadName = "
                    + temp);
            // The lookup uses the thread name only. The parsed id is only logged.
            return ThreadUtils.getThreadByName(temp);
        }
        return null;
    }
}
