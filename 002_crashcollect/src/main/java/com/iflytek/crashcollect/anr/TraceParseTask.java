/*
 * Runnable that AnrCrashHandler posts for one copied trace file. It parses the copy only if the
 * copy contains the app's package name, then deletes the copy and clears the handler's
 * pending-task reference.
 */
package com.iflytek.crashcollect.anr;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.io.IoUtils;

/**
 * 文件解析任务
 */
class TraceParseTask implements Runnable {

    final AnrCrashHandler owner;

    private String filePath;

    public TraceParseTask(AnrCrashHandler owner, String filePath) {
        this.owner = owner;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public void run() {
        Logger.verbose("AnrCrashHandler", "handleFileChange | filepath = " + filePath);
        if(owner.hasContainPackage(filePath, owner.context.getPackageName())) {
            Logger.verbose("AnrCrashHandler", "handleFileChange | it's contains my package, do parse");
            owner.handleTraceFile(filePath);
        } else {
            Logger.verbose("AnrCrashHandler", "handleFileChange | it's not contains my package");
        }
        //删除文件
        IoUtils.deleteFile(filePath);
        // Clearing lets the next event skip cancelling a task that has already run.
        owner.parseTask = null;
    }
}
