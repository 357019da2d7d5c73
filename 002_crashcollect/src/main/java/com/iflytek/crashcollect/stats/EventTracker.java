/*
 * Keeps the app key, channel and uid in static fields and stamps all three on every event it logs
 * through Logger, so events appear only while debug logging is on.
 */
package com.iflytek.crashcollect.stats;

import android.content.Context;

import com.iflytek.crashcollect.i.Logger;

import java.util.Map;

/**
 * The crash library's usage events. No analytics service is attached: events are logged
 * with the app key, channel and uid they would be reported under.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    /**
     * Volatile, so a value set on one thread shows in events logged on another; each is null,
     * printed as "null", until its setter runs.
     */
    private static volatile String appKey;
    private static volatile String channelId;
    private static volatile String uid;

    public static void init(Context context, String key) {
        appKey = key;
    }

    public static void setChannelId(String channel) {
        channelId = channel;
    }

    public static void setUid(Context context, String newUid) {
        uid = newUid;
    }

    public static void trackEvent(Context context, String event) {
        trackEventWithProperties(context, event, null);
    }

    public static void trackEventWithProperties(Context context, String event, Map<String, String> properties) {
        // The message is built before Logger checks its flag, so this concatenation runs even with
        // logging off.
        Logger.debug(TAG, "event " + event + " " + properties + " | app " + appKey + ", channel " + channelId + ", uid " + uid);
    }

    public static void flush(Context context) {
    }
}
