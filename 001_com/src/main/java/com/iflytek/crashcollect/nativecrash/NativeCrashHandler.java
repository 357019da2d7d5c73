/*
 * Starts the native crash collector when start is called. It builds a nativecrash folder path
 * under the app's files directory. It then passes that path, a new NativeCrashCallback, the app's
 * version name and the platform API level to NaitveCrashCollect.loadLibrary, and logs whether that
 * call reported success.
 */
package com.iflytek.crashcollect.nativecrash;

import android.content.Context;
import android.os.Build;

import com.iflytek.crashcollect.collector.CrashCallback;
import com.iflytek.crashcollect.collector.CrashCollector;
import com.iflytek.crashcollect.util.DeviceInfoUtils;
import com.iflytek.crashcollect.i.Logger;

import java.io.File;

/** The native crash monitor: starts the native collector. */
public class NativeCrashHandler implements CrashCollector {

    /**
     * Used in start for the files directory and the version name.
     */
    private final Context context;

    public NativeCrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void init(CrashCallback callback) {
    }

    @Override
    public void start() {
        String dir = new File(context.getFilesDir(), "nativecrash").getAbsolutePath();
        boolean started = NaitveCrashCollect.loadLibrary(context, new NativeCrashCallback(), dir,
                DeviceInfoUtils.getAppVersionName(context), Build.VERSION.SDK_INT);
        Logger.debug("NativeCrashHandler", "start | native collector started = " + started);
    }

    /** The native collector stays installed until the process ends. */
    @Override
    public void stop() {
    }
}
