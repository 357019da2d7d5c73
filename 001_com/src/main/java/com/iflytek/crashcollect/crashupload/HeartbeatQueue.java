package com.iflytek.crashcollect.crashupload;

import android.content.Context;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;

import java.util.LinkedList;

/**
 * Twin of HeartbeatManager, the heartbeat queue the upload controller uses; nothing holds this one.
 */
public class HeartbeatQueue {


    private final int maxCacheSize = 12;
    private CrashUpLoadRequest request;
    private Context context;
    private LinkedList<HeartbeatInfo> heartbeats = new LinkedList<HeartbeatInfo>();
    private Object lock = new Object();

    public HeartbeatQueue(Context con) {
        this.context = con;
    }

    public void setRequest(CrashUpLoadRequest re) {
        this.request = re;
    }


}
