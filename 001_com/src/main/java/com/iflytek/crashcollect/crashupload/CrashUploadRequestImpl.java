/*
 * Sends each crash or heartbeat batch through a helper object created for that call, handing it
 * the caller's listener.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;
import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.dump.DumpEntity;

import java.util.List;

public class CrashUploadRequestImpl implements CrashUpLoadRequest {

    @Override
    public void uploadCrash(List<CrashInfo> data, UploadListener listener) {
        CrashLogUploader helper = new CrashLogUploader();
        helper.upload(data, listener);
    }

    @Override
    public void uploadDump(List<DumpEntity> data, UploadListener listener) {
    }

    @Override
    public void uploadLog(List<HeartbeatInfo> data, UploadListener listener) {
        HeartbeatUploadHelper helper = new HeartbeatUploadHelper();
        helper.uploadHeartbeats(data, listener);
    }
}
