/*
 * Forwards every broadcast it receives to the owner without reading the intent, so any broadcast
 * it is registered for leads to handleNetworkConnected.
 */
package com.iflytek.crashcollect.crashupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Connectivity changes: the owner uploads once the network is back. */
class NetworkChangeReceiver extends BroadcastReceiver {

    private final CrashUploadImpl owner;

    NetworkChangeReceiver(CrashUploadImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.handleNetworkConnected();
    }
}
