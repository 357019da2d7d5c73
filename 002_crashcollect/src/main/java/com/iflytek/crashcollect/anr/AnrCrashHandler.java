/*
 * Detects ANRs of the current app by watching the system ANR directory. An AnrFileObserver reports
 * each finished write to handleTraceFileEvent, which filters and throttles the event, copies the
 * trace into the app's files/xcrash folder and posts a TraceParseTask on the given Handler after
 * 500 ms. The task checks the copy for the package name; handleTraceFile then parses it and
 * confirms through the process error state that the ANR belongs to this pid. buildCrashInfo turns
 * the matching trace entry plus a thread list into an ANR CrashInfo for the listener's onCrash.
 * lastAnrTime and parseTask are the shared state; init must set the listener before anything is
 * reported, and start/stop attach and detach the observer.
 */
package com.iflytek.crashcollect.anr;

import android.app.ActivityManager.ProcessErrorStateInfo;
import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;

import com.iflytek.crashcollect.collector.CrashCollector;
import com.iflytek.crashcollect.collector.CrashCallback;
import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;
import com.iflytek.crashcollect.trace.AnrTraceEntity;
import com.iflytek.crashcollect.trace.AnrTraceParser;
import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.DynamicInfoUtils;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.util.io.FileUtils;
import com.iflytek.crashcollect.util.io.IoUtils;
import com.iflytek.crashcollect.i.d.ProcessUtil;
import com.iflytek.crashcollect.i.f.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ANR Handler
 */
public class AnrCrashHandler implements CrashCollector {

    /**
     * Package-private so TraceParseTask can read the package name through it.
     */
    Context context;
    private FileObserver anrObserver;
    private CrashCallback listener;
    private Handler handler;
    /**
     * Delay before parsing a copied trace; a newer event within this window replaces the pending
     * task.
     */
    private final int parseDelayMs = 500;
    /**
     * Starts at -1. buildCrashInfo sets it to the reported entry's time, and it serves both as the
     * 10-second throttle reference and to reject a second report with the same trace time.
     */
    private long lastAnrTime = -1;
    /**
     * The single pending parse; each accepted event replaces it and the task clears it when it
     * finishes.
     */
    TraceParseTask parseTask;

    public AnrCrashHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void init(CrashCallback listener) {
        Logger.error("AnrCrashHandler", "init");
        this.listener = listener;
    }

    @Override
    public void start() {
        startMonitor();
    }

    private void startMonitor() {
        // Only one observer exists at a time; a repeated start is logged and ignored.
        if (anrObserver == null) {
            //暂定 8 ANR
            anrObserver = new AnrFileObserver(this, "/data/anr/", FileObserver.CLOSE_WRITE);
            anrObserver.startWatching();
            Logger.debug("AnrCrashHandler", "startMonitor");
        } else {
            Logger.debug("AnrCrashHandler", "startMonitor | anr file observer is exists");
        }
    }

    @Override
    public void stop() {
        stopMonitor();
    }

    private void stopMonitor() {
        if (anrObserver != null) {
            Logger.debug("AnrCrashHandler", "stopMonitor");
            anrObserver.stopWatching();
            // Nulling the field makes later events return early in handleTraceFileEvent and lets
            // start create a fresh observer.
            anrObserver = null;
        } else {
            Logger.debug("AnrCrashHandler", "stopMonitor | it has stopped!");
        }
    }

    /**
     * Called from the observer's own thread; synchronized so overlapping events do not race on
     * parseTask and the pending copy.
     */
    synchronized void handleTraceFileEvent(int event, final String path) {
        Logger.verbose("AnrCrashHandler", "handleTraceFileEvent | event = " + event + ", path = " + path);
        // Events still arriving after stop are dropped here.
        if (anrObserver == null) {
            Logger.warn("AnrCrashHandler", "handleTraceFileEvent | anrFileObserver is null");
            return;
        }
        if (StringUtil.isEmpty(path)) {
            Logger.warn("AnrCrashHandler", "handleTraceFileEvent | path is null");
            return;
        }
        // Skips the event when the absolute gap between now and lastAnrTime is under 10 000 ms;
        // while lastAnrTime is still -1 the gap is huge, so the first event passes.
        if (Math.abs(System.currentTimeMillis() - lastAnrTime) < 10000) {
            Logger.debug("AnrCrashHandler", "handleTraceFileEvent | should not process ANR too Fre in 10000L");
            return;
        }

        // The observer gives names relative to the watched directory, so the prefix is rebuilt;
        // only names containing "trace" continue.
        String fullPath = "/data/anr/" + path;
        if (!fullPath.contains("trace")) {
            Logger.debug("AnrCrashHandler", "handleTraceFileEvent | not anr file " + fullPath);
            return;
        }
        // Copying first gives the delayed task a private snapshot it can read and delete
        // regardless of later changes to the system file.
        final String cachePath = copyTraceToCache(fullPath);
        if (StringUtil.isEmpty(cachePath)) {
            Logger.debug("AnrCrashHandler", "handleTraceFileEvent | copyToCache failed");
            return;
        }
        // A newer event supersedes a pending parse: its callback is removed and its copy deleted,
        // so only the latest copy gets parsed.
        if (parseTask != null) {
            String oldpath = parseTask.getFilePath();
            if (handler != null) {
                handler.removeCallbacks(parseTask);
            }
            IoUtils.deleteFile(oldpath);
            Logger.debug("AnrCrashHandler", "handleTraceFileEvent | remove parseTask and delete oldpath = " +
                    oldpath);
        }
        parseTask = new TraceParseTask(this, cachePath);
        // Without a Handler the task is stored but never run.
        if (handler != null) {
            handler.postDelayed(parseTask, parseDelayMs);
        }
    }


    private String copyTraceToCache(String tracePath) {
        int pid = android.os.Process.myPid();
        // Name joins current millis and pid, e.g. xcrash_trace_<millis>_1234.txt, so successive
        // copies get distinct names.
        String tofilePath = context.getFilesDir().getAbsolutePath() + "/xcrash/xcrash_trace_" + System.currentTimeMillis() + "_" + pid +
                ".txt";
        boolean copyRet = FileUtils.copyFile(tracePath, tofilePath);
        Logger.debug("AnrCrashHandler", "copyToCache | copy " + tracePath + "--->" + tofilePath + ", ret = " +
                copyRet);
        // An empty string signals failure; the caller tests it with StringUtil.isEmpty.
        return copyRet ? tofilePath : "";
    }

    final void handleTraceFile(String filepath) {
        Logger.debug("AnrCrashHandler", "handleTraceFile | path = " + filepath);
        List<AnrTraceEntity> traceEntityList = null;
        // Any parse failure, errors included, is swallowed and treated like an empty result.
        try {
            AnrTraceParser traceParser = new AnrTraceParser();
            traceEntityList = traceParser.parseTrace(filepath);
        } catch (Throwable throwable) {
            if (Logger.isDebugEnabled()) Logger.info("AnrCrashHandler", "handleTraceFile error", throwable);
        }
        if (CollectionUtils.isEmpty(traceEntityList)) {
            Logger.debug("AnrCrashHandler", "handleTraceFile | parser trace return null");
            return;
        }
        // Passes 10000L through to ProcessUtil; the report proceeds only if a state is returned
        // and its pid is this process.
        ProcessErrorStateInfo errorStateInfo = ProcessUtil.getAnrStateInfo(context, 10000L);
        if (errorStateInfo == null) {
            Logger.debug("AnrCrashHandler", "handleFileChange | proc state is unvisiable!");
        } else if (errorStateInfo.pid != android.os.Process.myPid()) {
            Logger.debug("AnrCrashHandler", "handleFileChange | not mind proc!");
        } else {
            Logger.info("AnrCrashHandler", "handleFileChange | found visiable anr, start to process!!");
            dispatchAnrResult(traceEntityList, errorStateInfo);
        }
    }

    /**
     * Line-by-line scan that stops at the first line containing the package name; a missing file,
     * an empty argument or a read error yields false.
     */
    boolean hasContainPackage(String path, String pkgName) {
        if (StringUtil.isEmpty(path) || StringUtil.isEmpty(pkgName)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            Logger.debug("AnrCrashHandler", "hasContainPackage | " + path + " is not exists");
            return false;
        }
        BufferedReader r = null;
        boolean result = false;
        try {
            r = new BufferedReader(new FileReader(file));
            String line;
            while ((line = r.readLine()) != null) {
                if (StringUtil.contains(line, pkgName)) {
                    result = true;
                    break;
                }

            }
        } catch (Throwable throwable) {
            if(Logger.isDebugEnabled()) Logger.info("AnrCrashHandler", "hasContainPackage error", throwable);
            // After an OutOfMemoryError it requests a collection and still returns the false
            // result.
            if (throwable instanceof OutOfMemoryError) {
                System.gc();
                if(Logger.isDebugEnabled()) Logger.debug("AnrCrashHandler", "hasContainPackage it OOM, call System.gc");
            }
        } finally {
            IoUtils.closeQuietly(r);
        }
        return result;
    }


    private void dispatchAnrResult(List<AnrTraceEntity> traceEntityList, ProcessErrorStateInfo errorStateInfo) {
        if (CollectionUtils.isEmpty(traceEntityList)) return;
        if (errorStateInfo == null) return;
        if (listener == null) return;
        // Walks entries from last to first and reports only the first one buildCrashInfo accepts,
        // so a trace file yields at most one CrashInfo.
        for (int i = traceEntityList.size() - 1; i >= 0; i--) {
            CrashInfo crashInfo = buildCrashInfo(traceEntityList.get(i), errorStateInfo);
            if (crashInfo != null) {
                reportCrashInfo(crashInfo);
                break;
            }
        }
    }

    private CrashInfo buildCrashInfo(AnrTraceEntity traceEntity, ProcessErrorStateInfo errorStateInfo) {
        if (traceEntity == null || errorStateInfo == null) {
            Logger.debug("AnrCrashHandler", "handleResult | traceEntity == null || errorStateInfo == null");
            return null;
        }
        String myPkgName = context.getPackageName();
        Logger.debug("AnrCrashHandler", "handleResult | myPkgName = " + myPkgName);
        String anrPkgName = traceEntity.pkgName;
        Logger.debug("AnrCrashHandler", "handleResult | anrPkgName = " + anrPkgName);
        long mypid = android.os.Process.myPid();
        long anrPid = traceEntity.getPid();
        Logger.debug("AnrCrashHandler", "handleResult | mypid = " + mypid);
        Logger.debug("AnrCrashHandler", "handleResult | anrPid = " + anrPid);
        Map<String, ThreadInfo> threads = traceEntity.threads;

        // Rejects entries whose package name is blank, does not contain this package name, or
        // whose pid differs; because this is a substring test, a name such as
        // "com.example.app:remote" passes for package com.example.app.
        if (!StringUtil.isNotBlank(traceEntity.pkgName) || !traceEntity.pkgName.contains(myPkgName)
                || anrPid != mypid) {
            Logger.debug("AnrCrashHandler", "handleResult | it's not my app anr");
            return null;
        }

        if (threads == null || threads.isEmpty()) return null;
        // An entry with the same time as the last report counts as a duplicate.
        if (lastAnrTime == traceEntity.time) {
            Logger.warn("AnrCrashHandler", "handleResult | lastAnrTime == this anr time");
            return null;
        }

        if(Logger.isDebugEnabled()) {
            Logger.info("AnrCrashHandler", "handleResult | ----------------------ANR Found---------------");
            Logger.info("AnrCrashHandler", "handleResult | pid = " + errorStateInfo.pid);
            Logger.info("AnrCrashHandler", "handleResult | shortMsg = " + errorStateInfo.shortMsg);
            Logger.info("AnrCrashHandler", "handleResult | ----------------------End ANR---------------");
        }


        // The thread list comes from DynamicInfoUtils rather than from the trace entry; a null or
        // empty list skips the ANR.
        ArrayList<ThreadInfo> tempAllThreads = DynamicInfoUtils.getAllThreadsInfo();
        if(tempAllThreads == null || tempAllThreads.isEmpty()) {
            if(Logger.isDebugEnabled()) Logger.debug("AnrCrashHandler", "can't get all thread skip this anr");
            return null;
        }
        // When no main thread is found, the id falls back to 0 and the name and stack to empty
        // strings.
        ThreadInfo anrThreadInfo = findMainThread(tempAllThreads);

        long anrThreadId = (anrThreadInfo != null ? anrThreadInfo.getThreadId() : 0);
        String anrThreadName = (anrThreadInfo != null ? anrThreadInfo.getThreadName() : "");
        String anrThreadStack = (anrThreadInfo != null ? anrThreadInfo.getThreadStack() : "");
        // Stack, long message and trace dump all get newlines replaced by "!@#", the same marker
        // dumpTrace puts between its own lines.
        anrThreadStack = escapeNewlines(anrThreadStack);
        String anrmsg = errorStateInfo.longMsg;
        anrmsg = escapeNewlines(anrmsg);
        String anrTraces = escapeNewlines(dumpTrace(traceEntity));

        String logcatMsg = "";

        // 2 marks an ANR crash
        CrashInfo crashInfo = new CrashInfo(CrashInfo.ANR_CRASH,
                logcatMsg,
                errorStateInfo.shortMsg,
                anrThreadId,
                anrThreadName);
        crashInfo.setAnrmsg(anrmsg);
        crashInfo.setAnrthread(anrThreadStack);
        crashInfo.setAnrtraces(anrTraces);
        crashInfo.setThreadsInfos(tempAllThreads);
        crashInfo.setExname(errorStateInfo.shortMsg);
        // Recorded only once a CrashInfo is built, so rejected entries do not move the throttle.
        lastAnrTime = traceEntity.time;
        return crashInfo;
    }

    private String escapeNewlines(String text) {
        String value = "";
        // Null or empty input gives "", and so does a failure inside replace.
        if(StringUtil.isEmpty(text)) return value;
        try{
            value = text.replace("\n", "!@#");
        } catch (Throwable ignored) {

        }
        return value;
    }

    private void reportCrashInfo(CrashInfo crashInfo) {
        if(crashInfo == null)  return;
        if(listener == null) return;
        listener.onCrash(crashInfo);
    }

    /**
     * Returns the first thread in list order whose name contains "main"; the match is a substring
     * test, not equality.
     */
    private ThreadInfo findMainThread(List<ThreadInfo> threadStacks) {
        ThreadInfo anrThreadInfo = null;
        for (ThreadInfo threadInfo : threadStacks) {
            boolean isMainThread = StringUtil.contains(threadInfo.getThreadName(), "main");
            if (isMainThread) {
                anrThreadInfo = threadInfo;
                break;
            }
        }
        return anrThreadInfo;
    }

    private ThreadInfo findMainThreadInMap(Map<String, ThreadInfo> threads) {
        ThreadInfo anrthreadInfo = null;
        // Same substring test over the map keys; the map's iteration order decides which key wins
        // when several contain "main".
        for(String key: threads.keySet()) {
            boolean isMainThread = StringUtil.contains(key, "main");
            if(isMainThread) {
                anrthreadInfo = threads.get(key);
                break;
            }
        }
        return anrthreadInfo;
    }

    /**
     * Writes the main-thread block first, then every other thread. Each block is a quoted name,
     * "tid=<id>:", the state and the stack, separated by the marker and ending in two markers. Any
     * exception leaves the result null, which escapeNewlines then turns into "".
     */
    private String dumpTrace(AnrTraceEntity traceEntity) {
        Logger.debug("AnrCrashHandler", "dumpTrace");
        if (traceEntity == null) {
            Logger.debug("AnrCrashHandler", "dumpTrace | traceEntity == null");
            return "";
        }
        String result = null;
        StringBuffer buffer = new StringBuffer();
        try {
            ThreadInfo anrthreadInfo = findMainThreadInMap(traceEntity.getThreads());
            if (anrthreadInfo != null) {
                String state = anrthreadInfo.getThreadState();
                long id = anrthreadInfo.getThreadId();
                String threadStackString = anrthreadInfo.getThreadStack();
                // The first block is always labelled "main", whatever the thread's real name.
                buffer.append("\"").append("main").append("\" ");
                buffer.append("tid=").append(id).append(":").append("!@#");
                buffer.append(state).append("!@#").append(threadStackString);
                buffer.append("!@#").append("!@#");
            }
            for (ThreadInfo threadInfo : traceEntity.threads.values()) {
                String threadName = threadInfo.getThreadName();
                // Reference comparison skips the block already written above.
                if (threadInfo != anrthreadInfo) {
                    String state = threadInfo.getThreadState();
                    long id = threadInfo.getThreadId();
                    String stackTraceString = threadInfo.getThreadStack();
                    buffer.append("\"").append(threadName).append("\" ");
                    buffer.append("tid=").append(id).append(":").append("!@#");
                    buffer.append(state).append("!@#").append(stackTraceString);
                    buffer.append("!@#").append("!@#");
                }
            }
            result = buffer.toString();
        } catch (Exception e) {
            if(Logger.isDebugEnabled()) Logger.info("AnrCrashHandler", "dumpTrace error", e);
        }
        return result;
    }
}
