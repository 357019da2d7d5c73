package com.iflytek.crashcollect.crashupload;

import android.content.Context;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;

import java.util.LinkedList;

/**
 * Keeps the upload request last given through setUploadRequest.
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
}
