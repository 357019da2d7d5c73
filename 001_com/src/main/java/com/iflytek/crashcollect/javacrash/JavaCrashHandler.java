/*
 * Catches uncaught Java exceptions process-wide by installing itself as the default
 * uncaught-exception handler and remembering the one it replaced. Call init with a callback, then
 * start; stop puts the remembered handler back. On a crash it builds a CrashInfo from the
 * throwable's message, stack trace and thread, passes it to the callback if one is set, and then
 * forwards the same exception to the earlier handler.
 */
package com.iflytek.crashcollect.javacrash;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.crashcollect.collector.CrashCallback;
import com.iflytek.crashcollect.collector.CrashCollector;
import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;

public class JavaCrashHandler implements Thread.UncaughtExceptionHandler, CrashCollector {
    /**
     * The previous handlers
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private Context context;
    private CrashCallback listener;



    public JavaCrashHandler(Context context) {
        this.context = context;
    }

    private void install() {
        // defend against multiple call
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // The class-name check means a second start, even from another JavaCrashHandler instance,
        // leaves both the installed handler and the saved earlier handler unchanged.
        if (h == null || !StringUtil.equals(h.getClass().getName(), JavaCrashHandler.class.getName())) {
            Thread.setDefaultUncaughtExceptionHandler(this);
            defaultHandler = h;
        }
    }

    private void uninstall() {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // Restores only when a JavaCrashHandler is still installed, so a handler set later by
        // other code is not overwritten.
        if (h != null && StringUtil.equals(h.getClass().getName(), JavaCrashHandler.class.getName())) {
            Thread.setDefaultUncaughtExceptionHandler(this.defaultHandler);
        }
    }

    @Override
    public void init(CrashCallback listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        install();
    }

    @Override
    public void stop() {
        uninstall();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A null throwable returns at once: no log, no callback, and the earlier handler is not
        // called.
        if (ex == null) {
           return;
        }
        String crashReason = ex.getMessage();
        // When no thread is passed, the current thread's id and name are used instead.
        Thread crashThread = (thread != null) ? thread : Thread.currentThread();
        long crashThreadId = crashThread.getId();
        String stacktrace = Log.getStackTraceString(ex);

        if (!TextUtils.isEmpty(stacktrace)) {
            // Every colon becomes a space, and the log, the CrashInfo and the callback all see
            // this changed trace; for example "(B.java:12)" becomes "(B.java 12)".
            stacktrace = stacktrace.replace(':', ' ');
        }
        Logger.error("JavaCrashHandler", "uncaughtException | msg = " + crashReason + "\nstackTraces = " + stacktrace);
        //将崩溃信息交给回调
        if (listener != null) {
            CrashInfo crashInfo = new CrashInfo(CrashInfo.JAVA_CRASH, stacktrace, crashReason, crashThreadId, crashThread.getName());
            crashInfo.setExname(ex.getClass().getName());
            listener.onCrash(crashInfo);
        }
        // The earlier handler then does the system's crash handling.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

}
