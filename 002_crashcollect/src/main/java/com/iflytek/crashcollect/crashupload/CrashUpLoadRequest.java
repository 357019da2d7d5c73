/*
 * Pluggable transport for three kinds of data (crash records, dumps and heartbeat logs), each sent
 * as a list in one call with its own listener.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;
import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.dump.DumpEntity;

import java.util.List;

/**
 * Sends the collected data; an app may pass its own to CrashCollector.init.
 * Each call reports its outcome to the listener.
 */
public interface CrashUpLoadRequest {

    void uploadCrash(List<CrashInfo> data, UploadListener listener);

    void uploadDump(List<DumpEntity> data, UploadListener listener);

    void uploadLog(List<HeartbeatInfo> data, UploadListener listener);
}
