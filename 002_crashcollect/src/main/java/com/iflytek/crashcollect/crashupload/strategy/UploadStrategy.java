/*
 * Chooses between two upload-limit strategies, one for WiFi and one for mobile data, by asking
 * NetworkUtil on every call. A network change between two calls therefore switches which counters
 * are checked and which are charged. One process-wide instance serves all callers: call
 * isFitStrategy before an upload and recordUploadLength after it.
 */
package com.iflytek.crashcollect.crashupload.strategy;

import android.content.Context;

import com.iflytek.crashcollect.util.NetworkUtil;

/** Picks the WiFi or the mobile strategy by the network the device is on. */
public class UploadStrategy {

    private static UploadStrategy instance;

    private final Context context;
    private final Strategy wifiStrategy;
    private final Strategy mobileStrategy;

    private UploadStrategy(Context context) {
        this.context = context;
        wifiStrategy = new WifiStrategy(context);
        mobileStrategy = new MobileStrategy(context);
    }

    public static synchronized UploadStrategy getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton holds no activity; the context
            // passed on any later call is ignored.
            instance = new UploadStrategy(context.getApplicationContext());
        }
        return instance;
    }

    private Strategy current() {
        // With no active network isWifi is false, so that case counts as mobile.
        return NetworkUtil.isWifi(context) ? wifiStrategy : mobileStrategy;
    }

    /** Whether today's uploads on this network are within all the limits. */
    public boolean isFitStrategy() {
        Strategy strategy = current();
        return strategy.isFitUploadOnlyWifiStrategy() && strategy.isFitTimesStrategy()
                && strategy.isFitDatasStrategy() && strategy.isFitTrafficsStrategy();
    }

    /** Counts one upload of that many bytes. */
    public void recordUploadLength(int length) {
        current().uploadData(length);
    }
}
