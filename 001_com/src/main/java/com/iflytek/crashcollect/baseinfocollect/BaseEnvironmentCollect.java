/*
 * Implementations gather the environment on demand, covering thread, log, storage, memory and
 * device data. They can also fill a CrashInfo's basic fields and build a HeartbeatInfo.
 */
package com.iflytek.crashcollect.baseinfocollect;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;

import java.util.ArrayList;

/** Collects the device and app state that goes with a crash or a heartbeat. */
public interface BaseEnvironmentCollect {

    ArrayList<ThreadInfo> getCurrentThreadInfos();

    String getLogcatLog();

    long getSpaceAvailable(int type);

    long getMemoryAvailable();

    void fillBasicCrashInfo(CrashInfo info);

    DeviceInfo getDeviceInfo();

    String getTraceMessage();

    String getPackageName();

    HeartbeatInfo makeHeartbeat();
}
