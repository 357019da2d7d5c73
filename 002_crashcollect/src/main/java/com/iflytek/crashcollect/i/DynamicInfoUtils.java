/*
 * Gathers runtime state for crash reports: stack traces of live threads as ThreadInfo objects, and
 * the device log read with the logcat command. Thread data comes from Thread.getAllStackTraces,
 * with each thread's frames joined one per line and cut off once the text reaches 20000
 * characters. getThreadInfoByName returns one thread whose name matches, getAllThreadsInfo returns
 * all threads, and getLogcat keeps only the newest text up to a length the caller gives. Lookups
 * that fail return null rather than throwing.
 */
package com.iflytek.crashcollect.i;

import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;
import com.iflytek.crashcollect.util.io.IoUtils;
import com.iflytek.crashcollect.i.d.ProcessUtil;
import com.iflytek.crashcollect.i.f.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

public class DynamicInfoUtils {

    private static ThreadInfo toThreadInfo(Thread t, StackTraceElement[] stackTraces) {
        if (t == null) {
            return null;
        }
        long threadid = t.getId();
        String name = t.getName();
        StringBuilder sb = new StringBuilder();
        if (stackTraces != null) {
            for (StackTraceElement stack : stackTraces) {
                // The limit is checked before each frame is added, so the text can exceed 20000 by
                // one frame plus the marker. For example, at 19990 characters the next frame is
                // still appended, and the marker follows at the next check.
                if (sb.length() >= 20000) {
                    sb.append("\n[Stack over limit size :20000 , has been cutted !]");
                    break;
                }
                sb.append(stack.toString()).append('\n');
            }
        }
        String traces = sb.toString();
        return new ThreadInfo(threadid, name, traces);        
    }
    
    public static ThreadInfo getThreadInfoByName(String name) {
        if (StringUtil.isEmpty( name)) return null;
        
        Map<Thread, StackTraceElement[]> map = getAllStackTraces();
        if(map == null || map.isEmpty()) return null;
        
        ThreadInfo threadInfo = null;
        for (Map.Entry<Thread, StackTraceElement[]> entry : map
                .entrySet()) {
            Thread t = entry.getKey();
            if (!StringUtil.equals(name, t.getName())) {
                // Names must match exactly. The map's iteration order is not defined, so when two
                // threads share a name, either one may be returned.
                continue;
            }
            StackTraceElement[] stackTraces = entry.getValue();
            long threadid = t.getId();        
            StringBuilder sb = new StringBuilder();
            if (stackTraces != null) {
                for (StackTraceElement stack : stackTraces) {
                    // Uses the same 20000-character cut-off as toThreadInfo.
                    if (sb.length() >= 20000) {
                        sb.append("\n[Stack over limit size :20000 , has been cutted !]");
                        break;
                    }
                    sb.append(stack.toString()).append('\n');
                }
            }
            String traces = sb.toString();
            threadInfo =  new ThreadInfo(threadid, name, traces);
            break;
        }
        
        return threadInfo;
    }
    
    private static Map<Thread, StackTraceElement[]> getAllStackTraces() {
        Map<Thread, StackTraceElement[]> map = null;
        
        try {
            // Throwable is caught, so a SecurityException or any error here gives null instead of
            // propagating.
            map = Thread.getAllStackTraces();
        } catch (Throwable tr) {
            if (Logger.isDebugEnabled()) {
                Logger.warn("DynamicInfoUtils", "getAllThreadStackTraces error",
                        tr);
            }
        }   
        
        return map;
    }
    
    public static ArrayList<ThreadInfo> getAllThreadsInfo() {
        ArrayList<ThreadInfo> threadInfos = null;
        
        try {
            Map<Thread, StackTraceElement[]> map = getAllStackTraces();
            // A null map gives a null list, not an empty one, while an empty map gives an empty
            // list.
            if (map != null) {
                threadInfos = new ArrayList<ThreadInfo>();
                for (Map.Entry<Thread, StackTraceElement[]> entry : map
                        .entrySet()) {
                    threadInfos.add(toThreadInfo(entry.getKey(),
                            entry.getValue()));
                }
            }
        } catch (Throwable tr) {
            if (Logger.isDebugEnabled()) {
                Logger.error("DynamicInfoUtils", "getCurrentThreadsInfo error",
                        tr);
            }
        }
        
        return threadInfos;
    }
    
    /**
     * <p>
     * Returns the current system logs, or null on error.
     * </p>
     * 
     */
    public static String getLogcat(int contentLimit) {
        // dump cmd: adb shell logcat -d -v threadtime
        Process process = null;
        InputStream in = null;
        InputStreamReader inReader = null;
        BufferedReader bufferedReader = null;
        String line = null;
        try {
            // With -d, logcat dumps the current buffer and exits, so the read loop ends.
            // threadtime adds date, time, pid and tid to each line.
            process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            in = process.getInputStream();
            inReader = new InputStreamReader(in);
            bufferedReader = new BufferedReader(inReader);
            StringBuilder sb = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append('\n');
                // A contentLimit of 0 or less keeps everything. Example: with a limit of 100 and
                // 130 characters buffered, the first 30 are deleted, so the kept tail may begin
                // partway through a line.
                if (contentLimit > 0) {
                    if (sb.length() > contentLimit) {
                        sb.delete(0, sb.length() - contentLimit);// keep the latest output
                    }
                }
            }
            return sb.toString();
        } catch (Throwable tr) {
            if (Logger.isDebugEnabled()) {
                Logger.error("DynamicInfoUtils", "getSystemLogCat | error", tr);
            }
            return null;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(bufferedReader);
            ProcessUtil.kill(process);
        }
    }
}
