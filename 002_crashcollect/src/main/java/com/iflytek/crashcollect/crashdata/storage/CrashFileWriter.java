/*
 * Base for writers that put crash files in a given directory. The directory is created on
 * construction when the path is non-empty, and subclasses supply the file name prefix and
 * extension.
 */
package com.iflytek.crashcollect.crashdata.storage;

import android.text.TextUtils;

import java.io.File;

public abstract class CrashFileWriter {
    protected static final long startTime = System.currentTimeMillis();
    protected String dirPath;

    public CrashFileWriter(String path) {
        dirPath = path;
        if (!TextUtils.isEmpty(dirPath)) {
            File fp = new File(dirPath);
            if (!fp.exists())
                fp.mkdirs();
        }
    }

    protected abstract String getFileNamePrefix();

    protected abstract String getFileExtension();

    protected String getFilePath() {
        if (dirPath == null) {
            return null;
        }
        // startTime is fixed once per process when the class loads, so a subclass that keeps this
        // method builds the same name on every call. The separator is appended to dirPath itself
        // the first time.
        String fileName = getFileNamePrefix() + startTime + getFileExtension();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return dirPath.concat(fileName);
    }
}
