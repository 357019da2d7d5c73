/*
 * Collects per-process thread data through three callbacks that are meant to be called in order.
 * startProcess opens a new entity, addThread attaches threads to it, and endProcess appends it to
 * the list passed to the constructor when the pid matches.
 */
package com.iflytek.crashcollect.trace;

import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;
import com.iflytek.crashcollect.i.Logger;

import java.util.HashMap;
import java.util.List;

public class TraceFileParser {

  private final String tag = "TraceFileParserImpl";

  // 当前解析的进程
  private AnrTraceEntity currentProcess;
  // 整个文件的进程列表
  private List<AnrTraceEntity> processes;

  /**
   * The list is filled in place; with a null list, endProcess still returns true but stores
   * nothing.
   */
  public TraceFileParser(List<AnrTraceEntity> processes) {
    this.processes = processes;
  }

  public boolean startProcess(long pid, long time, String pkgname) {
    Logger.debug(tag, "start | new process, pid = " + pid + ", time = " + time + ", pkgname = "
        + pkgname);
    currentProcess = new AnrTraceEntity();
    currentProcess.pid = pid;
    currentProcess.time = time;
    currentProcess.pkgName = pkgname;

    return true;
  }

  /**
   * currentProcess is not cleared here, so threads added before the next startProcess still land
   * on the entity already in the list.
   */
  public boolean endProcess(long pid) {
    Logger.debug(tag, "end | process end, pid = " + pid);
    if (currentProcess == null || currentProcess.pid != pid) {
      return false;
    }

    if (processes != null) {
      processes.add(currentProcess);
    }

    return true;
  }

  public boolean addThread(String name, long tid, String status, String stackMsg,
      boolean isNative) {
    if (currentProcess == null) {
      return false;
    }

    if (currentProcess.threads == null) {
      currentProcess.threads = new HashMap<String, ThreadInfo>();
    }

    ThreadInfo thread = new ThreadInfo(tid, name, stackMsg);
    thread.setThreadState(status);
    if (isNative) {
      thread.setNativeThread(true);
    }
    // Threads are keyed by name, so a later thread with the same name replaces the earlier one.
    currentProcess.threads.put(name, thread);

    return true;
  }

}
