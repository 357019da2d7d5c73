/*
 * Turns NetworkUtil's WiFi check into a number, asking again on every call; with no active network
 * it gives 0.
 */
package com.iflytek.crashcollect.i.g;

import android.content.Context;

import com.iflytek.crashcollect.util.NetworkUtil;

public class NetworkDetector {

    private final Context context;

    public NetworkDetector(Context context) {
        this.context = context;
    }

    /** 1 on WiFi, 0 otherwise. */
    public int getNetworkTypeCode() {
        return NetworkUtil.isWifi(context) ? 1 : 0;
    }
}
