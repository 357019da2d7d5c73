/*
 * Helpers for process handling: destroying a java.lang.Process without letting errors escape,
 * finding the current process name, and polling the system for a process that has stopped
 * responding. The name lookup matches this process's pid against the running app processes that
 * ActivityManager reports. The not-responding lookup asks ActivityManager for processes in error
 * state, retrying every 500 ms. Each method catches its failures and falls back to a harmless
 * result (doing nothing, returning an empty string, or returning null) instead of throwing.
 * getAnrStateInfo blocks the calling thread while it waits.
 */
package com.iflytek.crashcollect.i.d;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;

import java.util.Iterator;
import java.util.List;

/**
 * [进程相关工具]
 */
public class ProcessUtil {
    /**
     * [销毁进程]
     * 
     * @param process 需要销毁的进程实例
     */
    public static void kill(Process process) {
        // A null process has nothing to destroy.
        if (process == null) {
            return;
        }

        // Exceptions from destroy are swallowed, so kill never throws to its caller.
        try {
            process.destroy();
        } catch (Exception e) {
        }
    }

    /**
     * [获取当前进程名字]
     * 
     * @param context 上下文context
     * @return 当前进程的名字
     */
    public static String getCurrentProcessName(Context context) {
        // Starts empty so that an unmatched pid or any failure yields "" rather than null.
        String processName = "";
        try {
            // 获得当前运行进程的id
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // If the running-process list is null, the resulting exception is caught below and ""
            // is returned.
            Iterator iterator = activityManager.getRunningAppProcesses().iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) (iterator
                        .next());
                if (runningAppProcessInfo.pid == pid) {
                    // trimToEmpty turns a null name into "" and strips surrounding whitespace.
                    processName = StringUtil.trimToEmpty(runningAppProcessInfo.processName);
                    return processName;
                }
            }
        } catch (Throwable throwable) {
            if (Logger.isDebugEnabled()) {
                Logger.error("ProcessUtil", "getCurrentProcessName error", throwable);
            }
        }

        return processName;
    }

    /**
     * [获取发生anr进程的ProcessErrorStateInfo]
     * 
     * @param context 上下文context
     * @param timeout 过多长时间没检测出来放弃
     * @return ProcessErrorStateInfo
     */
    public static ActivityManager.ProcessErrorStateInfo getAnrStateInfo(Context context,
            long timeout) {
        // Without a context there is no ActivityManager to poll.
        if (context == null) {
            return null;
        }

        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Integer division sets the number of polls: a timeout of 2000 gives 4 polls, about 2
            // seconds, while any timeout under 500 gives 0 polls and returns null without
            // querying.
            long loopTimes = timeout / 500;
            for (int i = 0; i < loopTimes; i++) {
                List<ActivityManager.ProcessErrorStateInfo> errorStateInfoList = am
                        .getProcessesInErrorState();
                if (errorStateInfoList != null) {
                    for (ActivityManager.ProcessErrorStateInfo item : errorStateInfoList) {
                        // Only NOT_RESPONDING entries count; crash entries are skipped, and the
                        // first match in the list is returned.
                        if (item.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                            return item;
                        }
                    }
                }

                // The sleep follows every poll that finds nothing, including the last one, so a
                // full miss waits loopTimes × 500 ms.
                SystemClock.sleep(500);
            }
        } catch (Throwable throwable) {
            if (Logger.isDebugEnabled()) {
                Logger.error("ProcessUtil", "getAnrStateInfo error", throwable);
            }
        }

        // Reached after every poll misses or an exception occurs.
        return null;
    }
}
