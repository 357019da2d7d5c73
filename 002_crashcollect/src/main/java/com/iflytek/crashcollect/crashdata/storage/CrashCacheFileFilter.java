/*
 * FilenameFilter for listFiles that keeps the names beginning with the configured prefix; the
 * match is case-sensitive.
 */
package com.iflytek.crashcollect.crashdata.storage;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the crash cache files: names starting with the cache prefix. */
public class CrashCacheFileFilter implements FilenameFilter {

    private final String prefix;

    public CrashCacheFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
