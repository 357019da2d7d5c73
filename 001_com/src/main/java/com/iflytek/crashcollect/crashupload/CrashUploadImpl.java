package com.iflytek.crashcollect.crashupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;
import com.iflytek.crashcollect.crashdata.CrashDataManager;
import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.util.NetworkUtil2;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

/**
 * Schedules crash and dump uploads on the given handler. Non-forced runs happen at most once per
 * five minutes, and a connectivity change triggers a new attempt.
 */
public class CrashUploadImpl implements CrashUploader {

    private static final String TAG = "CrashUploadImpl";
    private final int defaultDelayMs = 5000;
    private final long minIntervalMs = 5 * 60 * 1000;
    private long lastUploadTime = 0;
    private Context context;
    private CrashUpLoadRequest request;
    private CrashUploadManager crashUploader;
    private DumpFileUpload dumpUploader;
    private HeartbeatQueue heartbeatQueue;
    private CrashDataManager dataManager;
    private Handler handler;
    private boolean forceUpload;


    public CrashUploadImpl(Context ctx, CrashDataManager manager, Handler hdler) {
        this.context = ctx;
        this.dataManager = manager;
        this.handler = hdler;
        init();
    }

    private void init() {
        crashUploader = new CrashUploadManager(context, dataManager);
        // The request is still null here, so setRequest must push the real one to all three
        // uploaders.
        crashUploader.setUploadRequest(request);
        dumpUploader = new DumpFileUpload(context);
        dumpUploader.setRequest(request);
        heartbeatQueue = new HeartbeatQueue(context);
        heartbeatQueue.setRequest(request);
        registerNetworkReceiver();

        // A negative strategy delay falls back to 10 s. Zero passes through, and scheduleUpload
        // turns it into defaultDelayMs (5 s).
        int delay = UserStrategy.getAppReportDelay();
        if (delay < 0) {
            delay = 10 * 1000;
        }

        forceUpload = false;
        scheduleUpload(delay);
    }


    private void scheduleUpload(int delay) {
        if (handler == null) {
            return;
        }

        if (delay <= 0) {
            delay = defaultDelayMs;
        }
        // Dropping any pending task first merges repeated requests into one run, using the latest
        // delay.
        handler.removeCallbacks(uploadTask);
        handler.postDelayed(uploadTask, delay);
    }

    private Runnable uploadTask = new UploadTask(this);


    final void checkAndUpload() {
        if (request == null) {
            Logger2.d(TAG, "upload | crashUpLoadRequest is null");
            return;
        }

        if (!forceUpload) {
            Logger2.d(TAG, "upload | force = false");
            // With the last upload at time t, a non-forced run at t+4 min returns here and one at
            // t+5 min proceeds. lastUploadTime starts at 0, so the first run passes.
            if (System.currentTimeMillis() - lastUploadTime < minIntervalMs) {
                Logger2.d(TAG, "checkAndUpload | it's too frequence");
                return;
            }

        } else {
            Logger2.d(TAG, "upload | force = true ignore frequence stragery");
        }

        if (!NetworkUtil2.isNetworkConnected(context)) {
            Logger2.d(TAG, "checkAndUpload | NetworkUtil.isNetworkConnected() == false");
            return;
        }

        if (!hasDataToUpload()) {
            Logger2.d(TAG, "checkAndUpload | there are not crash data need to upload!");
            return;
        }

        // Crash records take priority. Dumps are sent only in a cycle with no pending crash data.
        if (crashUploader.hasNeedUploadData()) {
            crashUploader.checkAndUpload();
        } else {
            dumpUploader.checkAndUpload();
        }

        // The upload runs asynchronously, so the interval counts from the attempt, not from its
        // result.
        lastUploadTime = System.currentTimeMillis();
    }

    private boolean hasDataToUpload() {
        return crashUploader.hasNeedUploadData() || dumpUploader.hasNeedUploadData();
    }

    private void registerNetworkReceiver() {
        Logger2.d(TAG, "registerNoticeReceiver()");
        if (context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (context == null) {
            return;
        }
        context.unregisterReceiver(networkReceiver);
    }

    private BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);

    final void onNetworkConnected() {
        if (NetworkUtil2.isNetworkConnected(context)){
            requestUpload(false);
        } else{
            Logger2.d(TAG, "handleNetworkConnectedEvent | it's unconnected!");
        }
    }

    @Override
    public void finalize() {
        unregisterNetworkReceiver();
    }

    @Override
    public void requestUpload(boolean force) {
        if (!NetworkUtil2.isNetworkConnected(context)) {
            Logger2.d(TAG, "upload | netowork is not connected!");
            return;
        }

        // The flag keeps this value until the next requestUpload. A forced run skips the interval
        // check.
        forceUpload = force;
        if (force) {
            scheduleUpload(500);
        } else {
            scheduleUpload(5000);
        }
    }

    @Override
    public void setRequest(CrashUpLoadRequest re) {
        this.request = re;
        crashUploader.setUploadRequest(request);
        dumpUploader.setRequest(request);
        heartbeatQueue.setRequest(request);
    }

    @Override
    public void sendHeartbeat(HeartbeatInfo info) {
        Logger2.d(TAG, "sendHeartbeat");
        if (info == null) {
            return;
        }
        Logger2.d(TAG, "sendHeartbeat | call checkAndUpload");
        requestUpload(false);
    }

    @Override
    public void release() {
        // With handler null, later scheduleUpload calls do nothing. A task already posted is not
        // removed here.
        handler = null;
        unregisterNetworkReceiver();
    }
}
