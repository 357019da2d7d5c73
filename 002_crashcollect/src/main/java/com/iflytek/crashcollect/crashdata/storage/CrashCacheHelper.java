/*
 * Persists a CrashInfo as JSON in a file inside a crashcollector folder under the app's private
 * files directory, finds those files again by name prefix, and deletes them by path. saveCache and
 * searchCaches build the same folder and the same prefix from getCachePrefix, so files written by
 * one are matched by the other only while that prefix stays the same.
 */
package com.iflytek.crashcollect.crashdata.storage;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.io.IoUtils;
import com.iflytek.crashcollect.util.date.DateFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CrashCacheHelper {
    /**
     * Returns null for null input. Otherwise it returns the absolute path as soon as that path has
     * been worked out, even if writing then fails, because errors are caught and logged only when
     * debug logging is on.
     */
    public static String saveCache(Context context, CrashInfo crashInfo) {
        if (crashInfo == null) {
            return null;
        }
        Logger.debug("CrashCacheHelper", "saveCache");
        String cachefilename = "";
        OutputStream fos = null;
        try {
            String content = crashInfo.toJson();
            String prefix = getCachePrefix(context);
            // The crash time string is parsed to epoch milliseconds and used in the file name. Two
            // crashes stamped with the same millisecond therefore map to one file, and the later
            // one replaces the earlier.
            long createTime = DateFormatter.parseTime(crashInfo.getCrashTime(), "yyyy-MM-dd HH:mm:ss.SSS");
            String filename = prefix + createTime + ".txt";
            File parentDir = new File(context.getFilesDir(), "crashcollector");
            if (!parentDir.exists()) {
                parentDir.mkdirs();
                Logger.debug("CrashCacheHelper", "saveCache | make cache dir.");
            }
            File cacheFile = new File(parentDir, filename);
            if (cacheFile.exists()) {
                IoUtils.deleteFile(cacheFile.getAbsolutePath());
                Logger.debug("CrashCacheHelper", "saveCache | delete old file.");
            }
            cachefilename = cacheFile.getAbsolutePath();
            fos = new FileOutputStream(cachefilename);
            IoUtils.writeString(fos, content);
            // Closing here and then nulling the reference stops the finally block from closing the
            // stream a second time.
            fos.close();
            fos = null;
            Logger.debug("CrashCacheHelper", "saveCache | save cache to: " + cachefilename);
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) {
                Logger.error("CrashCacheHelper", "saveCache error", e);
            }
        } finally {
            IoUtils.closeQuietly(fos);
        }
        return cachefilename;
    }

    private static final String getCachePrefix(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("crash_");
        String mobileType = "";
        sb.append(mobileType);
        sb.append("_");
        return sb.toString();
    }

    public static File[] searchCaches(Context context) {
        Logger.debug("CrashCacheHelper", "searchCaches");
        File parentDir = new File(context.getFilesDir(), "crashcollector");
        if (!parentDir.exists()) {
            Logger.debug("CrashCacheHelper", "searchCaches | crash cache dir is not existed!");
            // Null, rather than an empty array, means the cache folder is missing or is not a
            // directory, so callers must check for null.
            return null;
        }
        if (!parentDir.isDirectory()) {
            return null;
        }
        String prefix = getCachePrefix(context);
        // Only the entries accepted by a CrashCacheFileFilter built from the shared prefix are
        // listed.
        return parentDir.listFiles(new CrashCacheFileFilter(prefix));
    }

    public static void deleteCache(String filename) {
        Logger.debug("CrashCacheHelper", "deleteCache | filename = " + filename);
        IoUtils.deleteFile(filename);
    }
}
