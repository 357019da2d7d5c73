/*
 * Turns the package-scoped broadcasts for new crashes, uid changes and upload triggers into work
 * on whichever owner it was built with, a CrashController or a CrashHandler. Each constructor sets
 * one owner and leaves the other null. onReceive tests crashHandler first, so the controller path
 * runs only when crashHandler is null. New-crash and trigger-upload actions become messages 10003
 * and 1004 on the owner's handler thread. A uid change is applied at once, unless the sender's pid
 * equals this process.
 */
package com.iflytek.crashcollect.collectcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;

class CrashActionReceiver extends BroadcastReceiver{
    /**
     * Extra keys that CrashController puts when it broadcasts a uid change or a new crash; both
     * sides must use the same strings.
     */
    static final String EXTRA_UID = "extra_uid";
    static final String EXTRA_PID = "extra_pid";

    final CrashController controller;
    final CrashHandler crashHandler;

    CrashActionReceiver(CrashController controller) {
        this.controller = controller;
        this.crashHandler = null;
    }

    CrashActionReceiver(CrashHandler crashHandler) {
        this.controller = null;
        this.crashHandler = crashHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver built for a CrashHandler takes this branch and never reaches the controller
        // code below.
        if (crashHandler != null) {
            onReceiveForHandler(context, intent);
            return;
        }
        if (context == null || intent == null) {
            Logger.debug("CrashHandler", "onReceive | context or intent is null");
            return;
        }

        try {
            String action = intent.getAction();

            // Actions are compared with the owner's package-prefixed names, so only this app's
            // actions match; any other action falls through and is ignored.
            if (StringUtil.equals(action, controller.getNewCrashAction())) {
                // receive crash message
                controller.sendMsg(10003, 0, intent);
            } else if (StringUtil.equals(action, controller.getUidChangeAction())) {
                // 获取发送数据的进程id
                int pid = intent.getIntExtra(EXTRA_PID, 0);
                // A broadcast without EXTRA_PID yields 0, which does not match this process, so it
                // is treated as coming from another process.
                int myPid = Process.myPid();
                Logger.debug("CrashHandler", "onReceive | pid = " + pid + ", myPid = " + myPid);

                // 丢弃本进程发送的广播
                if (pid != myPid) {
                    String uid = intent.getStringExtra(EXTRA_UID);
                    // onReceivedUid itself ignores an empty uid or one equal to the current uid.
                    controller.onReceivedUid(uid);
                } else {
                    Logger.debug("CrashHandler", "onReceive | discard which send self");
                }
            } else if(StringUtil.equals(action, controller.getTriggerUploadAction())){
                // trigger upload message
                controller.sendMsg(1004, 0, intent);
            }
        } catch (Throwable e) {
            // Every failure is swallowed so a bad broadcast cannot crash the app; it is logged
            // only when debug logging is on.
            if (Logger.isDebugEnabled()){
                Logger.error("CrashHandler", "onReceive error", e);
            }
        }
    }

    private void onReceiveForHandler(Context context, Intent intent) {
        if (context == null || intent == null) {
            Logger.debug(CrashHandler.TAG, "onReceive | context or intent is null");
            return;
        }
        try {
            String action = intent.getAction();
            if (StringUtil.equals(action, crashHandler.getCrashAction())) {
                // 收到新的crash
                crashHandler.sendMsg(10003, 0, intent);
            } else if (StringUtil.equals(action, crashHandler.getUidChangeAction())) {
                // Same sender-pid check as the controller path: a uid set by this process is
                // already applied, so its own broadcast is dropped.
                int pid = intent.getIntExtra(EXTRA_PID, 0);
                int currentPid = android.os.Process.myPid();
                Logger.debug(CrashHandler.TAG, "onReceive | pid = " + pid + ", myPid = " + currentPid);
                if (pid != currentPid) {
                    String uid = intent.getStringExtra(EXTRA_UID);
                    crashHandler.onReceivedUid(uid);
                } else {
                    Logger.debug(CrashHandler.TAG, "onReceive | discard which send self");
                }
            } else if (StringUtil.equals(action, crashHandler.getTriggerUploadAction())) {
                // 触发上传
                crashHandler.sendMsg(1004, 0, intent);
            }
        } catch (Throwable ex) {
            if (Logger.isDebugEnabled())
                Logger.error(CrashHandler.TAG, "onReceive error", ex);
        }
    }
}
