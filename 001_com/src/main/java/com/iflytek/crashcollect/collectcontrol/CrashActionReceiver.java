package com.iflytek.crashcollect.collectcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.utils.lang.StringUtils;

class CrashActionReceiver extends BroadcastReceiver {

    final CrashHandler crashHandler;

    CrashActionReceiver(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    /**
     * Runs on the main thread. Crash and trigger actions are only forwarded to the handler thread,
     * and any error is caught and logged.
     */
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            Logger2.d(CrashHandler.TAG, "onReceive | context or intent is null");
            return;
        }
        try {
            String action = intent.getAction();
            if (StringUtils.equals(action, crashHandler.getCrashAction())) {
                // 收到新的crash
                crashHandler.sendMsg(10003, 0, intent);
            } else if (StringUtils.equals(action, crashHandler.getUidChangeAction())) {
                int pid = intent.getIntExtra("extra_pid", 0);
                int currentPid = android.os.Process.myPid();
                Logger2.d(CrashHandler.TAG, "onReceive | pid = " + pid + ", myPid = " + currentPid);
                // A missing pid reads as 0, which never matches the current pid, so the uid is
                // applied.
                if (pid != currentPid) {
                    String uid = intent.getStringExtra("extra_uid");
                    crashHandler.onReceivedUid(uid);
                } else {
                    Logger2.d(CrashHandler.TAG, "onReceive | discard which send self");
                }
            } else if (StringUtils.equals(action, crashHandler.getTriggerUploadAction())) {
                // 触发上传
                crashHandler.sendMsg(1004, 0, intent);
            }
        } catch (Throwable ex) {
            if (Logger2.isDebug())
                Logger2.e(CrashHandler.TAG, "onReceive error", ex);
        }
    }

}
