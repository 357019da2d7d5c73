/*
 * Loads the NativeCrashCollect native library through LibraryLoader and, only if loading succeeds,
 * passes the context, callback, directory, version and SDK code to the native init routine.
 */
package com.iflytek.crashcollect.nativecrash;

import android.content.Context;

import com.iflytek.crashcollect.util.LibraryLoader;

public class NaitveCrashCollect {

    public static boolean loadLibrary(Context context, NativeCrashCallback ycentCallback,
            String dir, String version, int sdk_version_code) {
        // Init runs only after a successful load, since calling an unlinked native method would
        // throw UnsatisfiedLinkError.
        if (LibraryLoader.load(context, "NativeCrashCollect")) {
            nativeCrashCollectInit(context, ycentCallback, dir, version, sdk_version_code);
            return true;
        }

        return false;
    }

    private static native void nativeCrashCollectInit(Context context, Object ycentCallback,
            String dir, String version, int sdk_version_code);
}
