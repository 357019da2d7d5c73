/*
 * Writes each crash record as JSON to its own file in the writer's directory. The file name is the
 * "crash_readable_" prefix, the current time in milliseconds and ".txt".
 */
package com.iflytek.crashcollect.crashdata.file;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;

public class CrashInfoReadableWriter extends AbstractCrashWriter {

    public CrashInfoReadableWriter(String dir) {
        super(dir);
    }

    public void addCrashInfo(CrashInfo crashInfo) {
        if (crashInfo == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            // When no directory was given, getFilePath returns null and the FileOutputStream
            // constructor throws. The catch below logs that only when debug logging is on.
            String fileName = getFilePath();
            fos = new FileOutputStream(fileName);
            IoUtils.writeString(fos, crashInfo.toJson());
        } catch (Exception e) {
            if (Logger.isDebugEnabled())
                Logger.error("CrashInfoReadableWriter", "addCrashInfo error", e);
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

    @Override
    protected String getFilePrefix() {
        return "crash_readable_";
    }

    @Override
    protected String getFileSuffix() {
        return ".txt";
    }

    @Override
    protected String getFilePath() {
        if (dirPath == null) {
            return null;
        }

        String prefix = getFilePrefix();
        String suffix = getFileSuffix();
        // Unlike the base version, this takes the time at each call, so separate writes go to
        // separate files unless two fall in the same millisecond.
        String fileName = prefix + System.currentTimeMillis()+ suffix;
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return dirPath + fileName;
    }
}
