/*
 * Builds crash file paths from a directory given at construction, which is created if it is
 * missing, plus a prefix and suffix that each subclass supplies.
 */
package com.iflytek.crashcollect.crashdata.file;

import android.text.TextUtils;

import java.io.File;

public abstract class AbstractCrashWriter {

    /**
     * Set once when the class loads, so every path the base getFilePath makes in one process gets
     * the same name, such as prefix + 1700000000000 + suffix.
     */
    protected static final long startTime = System.currentTimeMillis();
    protected String dirPath;

    public AbstractCrashWriter(String dir) {
        this.dirPath = dir;
        if (!TextUtils.isEmpty(dir)) {
            File file = new File(dir);
            if(!file.exists()) {
                file.mkdirs();
            }
        }
    }

    protected abstract String getFilePrefix();

    protected abstract String getFileSuffix();

    protected String getFilePath() {
        if (dirPath == null)
            return null;

        String prefix = getFilePrefix();
        String suffix = getFileSuffix();
        String fileName = prefix + startTime + suffix;
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }

        return dirPath + fileName;
    }
}
