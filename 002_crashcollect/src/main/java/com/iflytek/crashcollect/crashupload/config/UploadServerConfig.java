/*
 * A process-wide static address, volatile so that a value set on one thread is seen by uploads
 * running on others.
 */
package com.iflytek.crashcollect.crashupload.config;

/** The log server's address, shared by the uploaders. */
public class UploadServerConfig {

    private static volatile String serverUrl;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /** The requests append their query to the server address. */
    public static String getUploadUrl() {
        // Returns the same value as getServerUrl.
        return serverUrl;
    }
}
