/*
 * Saves one crash record as a JSON text file in a "crashcollector" directory under the app's files
 * directory, lists the saved files whose names start with the cache prefix, and deletes files by
 * path. saveCache and searchCaches both get that prefix from buildCachePrefix, so files written by
 * one are found by the other. Changing the prefix would leave earlier files unmatched.
 */
package com.iflytek.crashcollect.crashdata.file;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.storage.CrashCacheFileFilter;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.date.DateFormatter;
import com.iflytek.crashcollect.util.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;

public class CrashCacheHelper {

    /**
     * Returns the absolute path of the file it writes, or null when crashInfo is null. It returns
     * an empty string when a failure happens before the path is set. Every exception is caught, so
     * a path can come back even when the write itself failed.
     */
    public static String saveCache(Context context, CrashInfo crashInfo) {
        if (crashInfo == null) {
            return null;
        }
        Logger.debug("CrashCacheHelper", "saveCache");

        String cacheFilePath = "";
        FileOutputStream fileOutput = null;

        try {
            String json = crashInfo.toJson();

            String prefix = buildCachePrefix(context);
            // The crash time string is parsed with this pattern into milliseconds, so two crashes
            // with the same time get the same file name, and the later one replaces the earlier.
            long timestamp = DateFormatter.parseTime(crashInfo.getCrashTime(), "yyyy-MM-dd HH:mm:ss.SSS");
            String fileName = prefix + timestamp + ".txt";

            File dir = new File(context.getFilesDir(), "crashcollector");
            if (!dir.exists()) {
                dir.mkdirs();
                Logger.debug("CrashCacheHelper", "saveCache | make cache dir.");
            }

            File file = new File(dir, fileName);
            if (file.exists()) {
                IoUtils.deleteFile(file.getAbsolutePath());
                Logger.debug("CrashCacheHelper", "saveCache | delete old file.");
            }

            cacheFilePath = file.getAbsolutePath();
            fileOutput = new FileOutputStream(cacheFilePath);
            IoUtils.writeString(fileOutput, json);
            fileOutput.close();
            // Clearing the reference after close keeps the finally block from closing the stream a
            // second time.
            fileOutput = null;

            Logger.debug("CrashCacheHelper", "saveCache | save cache to: " + cacheFilePath);
        } catch (Exception e) {
            if (Logger.isDebugEnabled())
                Logger.error("CrashCacheHelper", "saveCache error", e);
        } finally {
            IoUtils.closeQuietly(fileOutput);
        }
        return cacheFilePath;
    }

    /**
     * 生成cache文件的前缀
     */
    private static final String buildCachePrefix(Context context) {
        StringBuilder sb = new StringBuilder();
        String pid = "";
        sb.append("crash").append("_").append(pid).append("_");
        return sb.toString();
    }

    /**
     * 搜索缓存文件
     *
     * @return 缓存文件列表
     */
    public static File[] searchCaches(Context context) {
        Logger.debug("CrashCacheHelper", "searchCaches");

        File dir = new File(context.getFilesDir(), "crashcollector");
        // Returns null, not an empty array, when the directory is absent or is not a directory,
        // and listFiles can also return null, so callers must check for null.
        if (!dir.exists()) {
            Logger.debug("CrashCacheHelper", "searchCaches | crash cache dir is not existed!");
            return null;
        }

        if (dir.isDirectory()) {
            String prefix = buildCachePrefix(context);
            CrashCacheFileFilter filter = new CrashCacheFileFilter(prefix);
            return dir.listFiles(filter);
        }
        return null;
    }

    /**
     * 删除缓存文件
     *
     * @param filename 文件路径
     */
    public static void deleteCache(String filename) {
        Logger.debug("CrashCacheHelper", "deleteCache | filename = " + filename);
        IoUtils.deleteFile(filename);
    }
}
