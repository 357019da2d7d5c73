/*
 * Contract for triggering crash uploads, setting the request they use, sending heartbeats and
 * shutting down.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;

public interface CrashUploadController {
	void uploadNow(boolean immed);

	void setUploadRequest(CrashUpLoadRequest request);

	void sendHeartbeat(HeartbeatInfo heartbeatInfo);

	void destroy();
}
