package com.iflytek.crashcollect.collectcontrol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ServiceHandler extends Handler{
    final CrashController controller;
    final CrashHandler crashHandler;

    public ServiceHandler(CrashController controller, Looper looper) {
        super(looper);
        this.controller = controller;
        this.crashHandler = null;
    }

    public ServiceHandler(CrashHandler crashHandler, Looper looper) {
        super(looper);
        this.controller = null;
        this.crashHandler = crashHandler;
    }

    @Override
    public void handleMessage(Message msg){
        // Messages go on to the owner (CrashHandler.handleMessage or CrashController.dispatchMessage),
        // which handles every what code.
        super.handleMessage(msg);

        if (crashHandler != null) {
            // All CrashHandler message work runs here, on the background looper thread.
            this.crashHandler.handleMessage(msg);
            return;
        }
        // dispatch Message to the CrashController
        controller.dispatchMessage(msg);
    }
}
