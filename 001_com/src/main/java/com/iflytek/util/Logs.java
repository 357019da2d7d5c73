/*
 * Static logging helpers that send each message to logcat when printFlag is set and append it to a
 * text file when saveFlag is set. saveFlag starts true, but no file is open until setSaveFlag or
 * openFile runs, and writeFile returns without doing anything while mFileAccess is null. openFile
 * creates Log_ plus a second-resolution timestamp plus .txt under mLogPath, or under a test
 * directory on external storage. writeFile counts the bytes written in mFileSize and, once they
 * exceed fileSize, closes the file and opens a new one.
 */
package com.iflytek.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 日志输出的实现类
 * 
 */
public class Logs
{
    private final static String TAG = "Logs";

    /**
     * Checked before each write, so a file can exceed this by up to one message before rotation.
     */
    private static int fileSize = 2 * 1000 * 1000;

    private static boolean printFlag = true;

    private static boolean saveFlag = true;

    private static boolean perfFlag = false;

    private static String mLogPath;

    /**
     * Bytes written to the current file, reset to 0 whenever a file is opened.
     */
    private static int mFileSize;

    private static RandomAccessFile mFileAccess;

    private static Object lock = new Object();

    public static void setFileSize(int fileSize)
    {
        Logs.fileSize = fileSize;
    }

    public static void setPerfFlag(boolean perfFlag)
    {
        Logs.perfFlag = perfFlag;
    }

    public static void setPrintFlag(boolean printFlag)
    {
        Logs.printFlag = printFlag;
    }

    /**
     * The path is stored even when saving is disabled; if a file is already open, a new path takes
     * effect only at the next rotation.
     */
    public static void setSaveFlag(boolean saveFlag, String path)
    {
        Logs.saveFlag = saveFlag;
        Logs.mLogPath = path;
        if (Logs.saveFlag && mFileAccess == null)
        {
            openFile();
        }
    }

    /**
     * Returns the Log result when printing and 0 otherwise; the file write does not depend on
     * printFlag.
     */
    public static int v(String tag, String msg)
    {
        int res = 0;
        if (printFlag)
        {
            res = Log.v(tag, msg);
        }

        if (saveFlag)
        {
            writeFile(tag, msg, "v");
        }

        return res;
    }

    public static int d(String tag, String msg)
    {
        int res = 0;
        if (printFlag)
        {
            res = Log.d(tag, msg);
        }

        if (saveFlag)
        {
            writeFile(tag, msg, "d");
        }

        return res;
    }

    public static int i(String tag, String msg)
    {
        int res = 0;
        if (printFlag)
        {
            res = Log.i(tag, msg);
        }

        if (saveFlag)
        {
            writeFile(tag, msg, "i");
        }

        return res;
    }

    public static int w(String tag, String msg)
    {
        int res = 0;
        if (printFlag)
        {
            res = Log.w(tag, msg);
        }

        if (saveFlag)
        {
            writeFile(tag, msg, "w");
        }

        return res;
    }

    public static int e(String tag, String msg)
    {
        int res = 0;
        if (printFlag)
        {
            res = Log.e(tag, msg);
        }

        if (saveFlag)
        {
            writeFile(tag, msg, "e");
        }

        return res;
    }

    /**
     * mkdir creates only the last directory level. A file with the same name is deleted first, so
     * two opens within the same second leave only the second file.
     */
    public static void openFile()
    {
        String externalPath = Environment.getExternalStorageDirectory()
                .getPath();

        String logPath = externalPath + DEVIDER + "test";
        if (!TextUtils.isEmpty(mLogPath))
        {
            logPath = mLogPath;
        }

        File dir = new File(logPath);
        if (!dir.exists())
        {
            dir.mkdir();
        }

        String logFile = logPath + DEVIDER + "Log_" + getDateTime() + ".txt";
        try
        {
            File f = new File(logFile);
            if (f.isFile() && f.exists())
            {
                f.delete();
            }

            mFileAccess = new RandomAccessFile(logFile, "rw");
            mFileSize = 0;
        }
        catch (FileNotFoundException e)
        {
            // On failure mFileAccess keeps its prior value, which is null after closeFile, so
            // later writes are skipped.
            Log.e(TAG, e.toString());
        }
    }

    public static void writeFile(String tag, String message, String logType)
    {
        if (mFileAccess == null)
        {
            return;
        }

        // Locks Logs.class, the same monitor as the static synchronized closeFile, so a close
        // cannot run in the middle of a write.
        synchronized (Logs.class)
        {
            try
            {
                String dataString = rebuildLogData(tag, message, logType);
                // Counting UTF-8 bytes measures the file size in bytes rather than in characters.
                byte[] bytes = dataString.getBytes("utf-8");
                int length = bytes.length;

                // Rotation runs before the write, so the message that crosses the limit goes into
                // the new file.
                if (mFileSize > fileSize)
                {
                    closeFile();
                    openFile();
                    mFileSize = 0;
                }

                // A failed reopen or a closeFile() on another thread leaves no file to write to.
                if (mFileAccess == null)
                {
                    return;
                }

                mFileSize += length;
                mFileAccess.write(bytes, 0, length);
            }
            catch (IOException e)
            {
                Log.e(TAG, e.toString());
            }
        }
    }

    public synchronized static void closeFile()
    {
        // With saving disabled, only a file left open remains to be closed.
        if (!saveFlag && mFileAccess == null)
        {
            return;
        }

        if (mFileAccess != null)
        {
            try
            {
                mFileAccess.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Cleared even when close fails, so writes stop until a file is reopened.
                mFileAccess = null;
            }
        }
    }

    public static String getDateTime()
    {
        Date date = new Date();
        SimpleDateFormat tmptimeformat = new SimpleDateFormat(
                "yyyyMMddHHmmss");

        return tmptimeformat.format(date);
    }

    /**
     * Returns the live handle, which rotation or closeFile can close.
     */
    public static RandomAccessFile getAccessFile()
    {
        return mFileAccess;
    }

    private static String rebuildLogData(String tag, String message,
            String logType)
    {
        String logTime = getLogTime();
        // Each line has the form [time][tag][type]message followed by a newline.
        String datastr = "[" + logTime + "]" + "[" + tag + "]" + "[" + logType
                + "]" + message + '\n';
        return datastr;
    }

    private static String getLogTime()
    {
        Date date = new Date();
        SimpleDateFormat tmptimeformat = new SimpleDateFormat(
                "yyyy-MM-dd  HH:mm:ss SSS");

        return tmptimeformat.format(date);
    }

    /**
     * start should come from System.currentTimeMillis(); the elapsed milliseconds are logged under
     * the PREF tag only when perfFlag is set.
     */
    public static void perf(long start, String event)
    {
        if (perfFlag)
        {
            long end = System.currentTimeMillis();
            d("PREF", "[" + (end - start) + "]" + event);
        }
    }

    /**
     * Unlike perf, this always logs, subject only to the print and save flags.
     */
    public static void result(long start, String event)
    {
        long end = System.currentTimeMillis();
        d("RESULT", "[" + (end - start) + "]" + event);
    }

    /**
     * Prints the stack trace only; nothing goes through Log or into the log file.
     */
    public static void e(Throwable e)
    {
        if (e != null)
        {
            e.printStackTrace();
        }
    }

    private static final String DEVIDER = "/";
}
