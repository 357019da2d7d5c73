/*
 * Decides when crash data and dump files are uploaded. Checks are posted to the given Handler
 * through uploadRunnable: first after the app report delay from UserStrategy, then after uploadNow
 * calls, heartbeats or connectivity broadcasts, and repeated requests collapse into one pending
 * run. checkAndUpload needs a set request and a network, and it applies a five-minute minimum gap
 * unless the run is forced. It then runs the crash uploader, or the dump uploader only when no
 * crash rows are waiting. The same CrashUpLoadRequest is pushed to all three helpers.
 */
package com.iflytek.crashcollect.crashupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;
import com.iflytek.crashcollect.crashdata.CrashDataManager;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.NetworkUtil;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

public class CrashUploadImpl implements CrashUploadController {
    private Context context;
    private CrashDataManager dataManager;
    private CrashDataUploader crashUploader;
    private DumpFileUploader dumpUploader;
    private Handler handler;
    private HeartbeatManager heartbeatManager;
    private final int defaultDelayMs = 5000;
    /**
     * 300000 ms is five minutes between non-forced uploads.
     */
    private final long minUploadIntervalMs = 300000L;
    /**
     * Starting at zero lets the first check pass the interval test.
     */
    private long lastUploadTime = 0L;
    /**
     * Keeps the value from the last uploadNow call and is read when the posted run executes.
     */
    private boolean forceUpload;
    private CrashUpLoadRequest uploadRequest;

    public CrashUploadImpl(Context context, CrashDataManager dataManager, Handler handler) {
        this.context = context;
        this.dataManager = dataManager;
        this.handler = handler;
        // Runs after the field initializers, so uploadRunnable and networkReceiver already exist
        // when it registers and schedules. The request is still null at this point, so the helpers
        // receive it only through setUploadRequest.
        initUploaders();
    }

    private void initUploaders() {
        crashUploader = new CrashDataUploader(context, dataManager);
        crashUploader.setUploadRequest(uploadRequest);
        dumpUploader = new DumpFileUploader(context);
        dumpUploader.setUploadRequest(uploadRequest);
        heartbeatManager = new HeartbeatManager(context);
        heartbeatManager.setUploadRequest(uploadRequest);
        registerNetworkReceiver();
        int delayTime = UserStrategy.getAppReportDelay();
        if (delayTime < 0) {
            // A negative delay falls back to 10000 ms, while zero reaches scheduleUpload and
            // becomes the 5000 ms default.
            delayTime = 10000;
        }
        forceUpload = false;
        scheduleUpload(delayTime);
    }

    private void scheduleUpload(int delayMs) {
        if (handler == null) {
            return;
        }
        int delay = delayMs > 0 ? delayMs : defaultDelayMs;
        // The pending run is removed first, so only the latest schedule fires, using its own
        // delay.
        handler.removeCallbacks(uploadRunnable);
        handler.postDelayed(uploadRunnable, delay);
    }

    @Override
    public void finalize() {
        unregisterNetworkReceiver();
    }

    public void uploadNow(boolean force) {
        if (!NetworkUtil.isNetworkConnected(context)) {
            Logger.debug("CrashUploadImpl", "upload | netowork is not connected!");
            return;
        }
        // Example: uploadNow(true) followed by uploadNow(false) within 500 ms leaves one run at
        // 5000 ms with force off, so the interval check applies.
        forceUpload = force;
        if (force) {
            scheduleUpload(500);
        } else {
            scheduleUpload(defaultDelayMs);
        }
    }

    private Runnable uploadRunnable = new UploadRunnable(this);

    final void checkAndUpload() {
        if (uploadRequest == null) {
            Logger.debug("CrashUploadImpl", "upload | crashUpLoadRequest is null");
            return;
        }
        if (!forceUpload) {
            Logger.debug("CrashUploadImpl", "upload | force = false");
            if (System.currentTimeMillis() - lastUploadTime < minUploadIntervalMs) {
                Logger.debug("CrashUploadImpl", "checkAndUpload | it's too frequence");
                return;
            }
        } else {
            Logger.debug("CrashUploadImpl", "upload | force = true ignore frequence stragery");
        }
        if (!NetworkUtil.isNetworkConnected(context)) {
            Logger.debug("CrashUploadImpl", "checkAndUpload | NetworkUtil.isNetworkConnected() == false");
            return;
        }
        if (!hasNeedUploadData()) {
            Logger.debug("CrashUploadImpl", "checkAndUpload | there are not crash data need to upload!");
            return;
        }
        // Only one kind of data is sent per check, and crash rows take priority over dumps.
        if (crashUploader.hasNeedUploadData()) {
            crashUploader.checkAndUpload();
        } else {
            dumpUploader.checkAndUpload();
        }
        // The time is stamped even when the chosen uploader returned early because of its own
        // guards.
        lastUploadTime = System.currentTimeMillis();
    }

    private boolean hasNeedUploadData() {
        return (crashUploader.hasNeedUploadData()) || (dumpUploader.hasNeedUploadData());
    }

    private BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);

    private void registerNetworkReceiver() {
        Logger.debug("CrashUploadImpl", "registerNoticeReceiver()");
        if (context == null) {
            return;
        }
        IntentFilter intentfilter = new IntentFilter();

        intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        context.registerReceiver(networkReceiver, intentfilter);
    }

    private void unregisterNetworkReceiver() {
        if (context == null) {
            return;
        }
        context.unregisterReceiver(networkReceiver);
    }

    final void handleNetworkConnected() {
        // The connectivity broadcast also arrives on disconnect, so the network is checked again
        // before scheduling.
        if (!NetworkUtil.isNetworkConnected(context)) {
            Logger.debug("CrashUploadImpl", "handleNetworkConnectedEvent | it's unconnected!");
            return;
        }
        uploadNow(false);
    }

    public void setUploadRequest(CrashUpLoadRequest crashUpLoadRequest) {
        uploadRequest = crashUpLoadRequest;
        crashUploader.setUploadRequest(uploadRequest);
        dumpUploader.setUploadRequest(uploadRequest);
        heartbeatManager.setUploadRequest(uploadRequest);
    }

    public void sendHeartbeat(HeartbeatInfo baseInfo) {
        Logger.debug("CrashUploadImpl", "sendHeartbeat");
        if (baseInfo == null) {
            return;
        }
        heartbeatManager.sendHeartbeat(baseInfo);
        Logger.debug("CrashUploadImpl", "sendHeartbeat | call checkAndUpload");
        // Each heartbeat is also followed by a non-forced upload check, which is subject to the
        // five-minute gap.
        uploadNow(false);
    }

    public void destroy() {
        // With the handler cleared, later scheduleUpload calls return without posting anything.
        handler = null;
        unregisterNetworkReceiver();
    }
}
