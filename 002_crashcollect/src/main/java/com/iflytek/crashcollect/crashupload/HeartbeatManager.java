package com.iflytek.crashcollect.crashupload;

import android.content.Context;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the upload request last given through setUploadRequest, and the heartbeats not yet sent
 * (the newest 12).
 */
public class HeartbeatManager {
    private Context context;
    private final int maxHeartbeatCount = 12;
    private CrashUpLoadRequest request;
    private LinkedList<HeartbeatInfo> heartbeats = new LinkedList();
    private Object lock = new Object();

    public HeartbeatManager(Context context) {
        this.context = context;
    }

    public void setUploadRequest(CrashUpLoadRequest crashUpLoadRequest) {
        this.request = crashUpLoadRequest;
    }

    /**
     * Queues the heartbeat and sends the queue through the request's uploadLog; the heartbeats
     * the server took leave the queue, the others go with the next one.
     */
    public void sendHeartbeat(HeartbeatInfo heartbeatInfo) {
        final List<HeartbeatInfo> batch;
        synchronized (lock) {
            heartbeats.add(heartbeatInfo);
            if (heartbeats.size() > maxHeartbeatCount) {
                heartbeats.removeFirst();
            }
            if (request == null) {
                return;
            }
            batch = new ArrayList<>(heartbeats);
        }
        request.uploadLog(batch, new UploadListener() {
            @Override
            public void onUploadSuccess() {
                synchronized (lock) {
                    heartbeats.removeAll(batch);
                }
            }

            @Override
            public void onUploadFailed(int errorCode, String errorInfo) {
            }
        });
    }
}
