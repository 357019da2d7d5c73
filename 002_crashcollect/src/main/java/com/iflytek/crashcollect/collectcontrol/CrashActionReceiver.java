package com.iflytek.crashcollect.collectcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.text.StringUtil;

class CrashActionReceiver extends BroadcastReceiver{
    static final String EXTRA_UID = "extra_uid";
    static final String EXTRA_PID = "extra_pid";

    final CrashController controller;
    CrashActionReceiver(CrashController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            Logger.debug("CrashHandler", "onReceive | context or intent is null");
            return;
        }

        try {
            String action = intent.getAction();

            // The what values 10003 and 1004 must match MSG_RECEIVE_CRASH and MSG_TRIGGER_UPLOAD
            // in CrashController.
            if (StringUtil.equals(action, controller.getNewCrashAction())) {
                // receive crash message
                controller.sendMsg(10003, 0, intent);
            } else if (StringUtil.equals(action, controller.getUidChangeAction())) {
                // 获取发送数据的进程id
                int pid = intent.getIntExtra(EXTRA_PID, 0);
                int myPid = Process.myPid();
                Logger.debug("CrashHandler", "onReceive | pid = " + pid + ", myPid = " + myPid);

                // 丢弃本进程发送的广播
                if (pid != myPid) {
                    String uid = intent.getStringExtra(EXTRA_UID);
                    controller.onReceivedUid(uid);
                } else {
                    Logger.debug("CrashHandler", "onReceive | discard which send self");
                }
            } else if(StringUtil.equals(action, controller.getTriggerUploadAction())){
                // trigger upload message
                controller.sendMsg(1004, 0, intent);
            }
        } catch (Throwable e) {
            // All errors are caught so that a failure here never escapes onReceive.
            if (Logger.isDebug()){
                Logger.exception("CrashHandler", "onReceive error", e);
            }
        }
    }
}
