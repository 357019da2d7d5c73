/*
 * Null-object controller: every method, including setUploadRequest and sendHeartbeat, returns at
 * once, so callers need no separate checks for disabled upload.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;

/** The upload controller while upload is switched off: it sends nothing. */
public class CrashUploadEmptyImpl implements CrashUploadController {

    @Override
    public void uploadNow(boolean immed) {
    }

    @Override
    public void setUploadRequest(CrashUpLoadRequest request) {
    }

    @Override
    public void sendHeartbeat(HeartbeatInfo heartbeatInfo) {
    }

    @Override
    public void destroy() {
    }
}
