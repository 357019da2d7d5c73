/*
 * Answers connectivity questions from the active NetworkInfo, fetched again on every call; a
 * missing ConnectivityManager or no active network makes every answer false.
 */
package com.iflytek.crashcollect.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's active network, as ConnectivityManager reports it. */
public class NetworkUtil {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Looks only at the type, not the connection state, so a WiFi network that is still
        // connecting counts; isWifiConnected adds that check.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiConnected(Context context) {
        // Makes two separate lookups, so the active network can change between them.
        return isWifi(context) && isNetworkConnected(context);
    }
}
