/*
 * Builds TraceEntity objects from parser callbacks. startEntry opens a new entry, addThread
 * attaches threads to it, and endEntry appends it to the caller-supplied list when its pid
 * matches. Calls must come in that order; threads added before any startEntry are refused.
 */
package com.iflytek.crashcollect.anr;

import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;
import com.iflytek.crashcollect.i.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * 日志文件实体解析器
 */
public class TraceFileParser {

    private final String tag = "TraceFileParserImpl";
    private List<TraceEntity> entries; //添加现有进程
    private TraceEntity currentEntry; //创建当前进程实体对象

    public TraceFileParser(List<TraceEntity> targetList) {
        entries = targetList;
    }

    public boolean startEntry(long pid, long time, String pkgName) {
        Logger.verbose(tag, "start | new process, pid = " + pid + ", time = " + time + ", pkgname = " + pkgName);
        // Replaces any unfinished entry without storing it.
        currentEntry = new TraceEntity();
        currentEntry.pid = pid;
        currentEntry.anrTime = time;
        currentEntry.pkgName = pkgName;
        return true;
    }

    public boolean endEntry(long pid) {
        Logger.verbose(tag, "end | process end, pid = " + pid);
        // A mismatched pid, e.g. endEntry(42) after startEntry(41), returns false and the entry is
        // not added.
        if (currentEntry == null || currentEntry.pid != pid) {
            return false;
        }

        // With a null list the entry is accepted but not stored anywhere.
        if (entries != null) {
            entries.add(currentEntry);
        }

        return true;
    }

    public boolean addThread(String name, long tid, String status, String stackTraceString, boolean isNativeThread) {
        if (currentEntry == null) {
            return false;
        }
        if (currentEntry.threads == null) {
            currentEntry.threads = new HashMap<>();
        }
        //stackTraceString to stack
        ThreadInfo threadInfo = new ThreadInfo(tid, name, stackTraceString);
        threadInfo.setThreadState(status);
        if (isNativeThread) {
            threadInfo.setNativeThread(true);
        }
        // Keyed by name, so a second thread with the same name replaces the first.
        currentEntry.threads.put(name,  threadInfo);
        return true;
    }
}
