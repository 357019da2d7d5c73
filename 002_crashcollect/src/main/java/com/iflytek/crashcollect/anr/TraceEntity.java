/*
 * Holds one process section of a trace: pid, package name, ANR time and threads keyed by name.
 * TraceFileParser fills it directly through its public fields.
 */
package com.iflytek.crashcollect.anr;

import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;

import java.util.Map;

/**
 * 跟踪日志实体
 */
public class TraceEntity {
    public long pid;
    public String pkgName;
    public long anrTime;
    public Map<String, ThreadInfo> threads;

    public long getPid() {
        return pid;
    }

    public Map<String, ThreadInfo> getThreads() {
        return threads;
    }

    /**
     * Equality and hash use only pid, anrTime and pkgName; thread maps are ignored, so two entries
     * for the same process and time compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TraceEntity that = (TraceEntity) o;
        if (pid != that.pid) {
            return false;
        }
        if (anrTime != that.anrTime) {
            return false;
        }
        return !(pkgName != null ? !pkgName.equals(that.pkgName) : that.pkgName != null);

    }

    @Override
    public int hashCode() {
        // Folds each long's high and low halves into an int; e.g. pid 1234 gives 1234 before
        // mixing.
        int result = (int) (pid ^ (pid >>> 32));
        result = 31 * result + (pkgName != null ? pkgName.hashCode() : 0);
        result = 31 * result + (int) (anrTime ^ (anrTime >>> 32));
        return result;
    }
}
