/*
 * Writes each CrashInfo as JSON to its own file, named crash_readable_ followed by the current
 * milliseconds and .txt, in the writer's directory.
 */
package com.iflytek.crashcollect.crashdata.storage;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;

public class CrashInfoReadableWriter
        extends CrashFileWriter {

    public CrashInfoReadableWriter(String dirPath) {
        super(dirPath);
    }

    protected String getFileNamePrefix() {
        return "crash_readable_";
    }

    protected String getFileExtension() {
        return ".txt";
    }

    /**
     * Overrides the base path to use the current time instead of the class-load time, so
     * successive calls normally create separate files. Two calls in the same millisecond get the
     * same name, and the second overwrites the first.
     */
    protected String getFilePath() {
        if (dirPath == null) {
            return null;
        }
        String fileName = getFileNamePrefix() + System.currentTimeMillis() + getFileExtension();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return dirPath.concat(fileName);
    }

    public void addCrashInfo(CrashInfo info) {
        if (info == null) {
            return;
        }
        // With a null directory the path is null, so the stream constructor throws and the catch
        // block absorbs it; nothing is written.
        String filePath = getFilePath();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            IoUtils.writeString(fos, info.toJson());
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) {
                Logger.error("CrashInfoReadableWriter", "addCrashInfo error", e);
            }
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }
}
