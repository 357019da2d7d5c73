package com.iflytek.crashcollect.collectcontrol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ServiceHandler extends Handler{
    final CrashController controller;

    public ServiceHandler(CrashController controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg){
        // Messages go on to the controller's dispatchMessage, which handles every what code.
        super.handleMessage(msg);

        // dispatch Message to the CrashController
        controller.dispatchMessage(msg);
    }
}
