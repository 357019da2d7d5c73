/*
 * Holds one process block from a trace file: pid, header time, package name and a string-keyed map
 * of ThreadInfo. Equality and hash use pid, time and pkgName only, so two entries that differ just
 * in their threads compare equal.
 */
package com.iflytek.crashcollect.trace;

import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;

import java.util.Map;

public class AnrTraceEntity {
	public long pid ;
	public long time;
	public String pkgName;
	public Map<String, ThreadInfo> threads;
	
	public long getPid() {
		return pid;
	}
	public Map<String, ThreadInfo> getThreads() {
		return threads;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || AnrTraceEntity.class != o.getClass()) return false;

		AnrTraceEntity that = (AnrTraceEntity) o;

		if (pid != that.pid) return false;
		if(time != that.time) return false;
		if (pkgName != null ? !pkgName.equals(that.pkgName) : that.pkgName != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = (int) (pid ^ (pid >>> 32));
		result = 31 * result + (pkgName != null ? pkgName.hashCode() : 0);
		result = 31 * result + (int) (time ^ (time >>> 32));
		return result;
	}

}
