package com.iflytek.crashcollect.collectcontrol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ServiceHandler extends Handler {

    final CrashHandler crashHandler;

    public ServiceHandler(CrashHandler crashHandler, Looper looper) {
        super(looper);
        this.crashHandler = crashHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // All CrashHandler message work runs here, on the background looper thread.
        this.crashHandler.handleMessage(msg);
    }

}
