/*
 * Static logging front end. Each level method tags the message with the thread name and the
 * caller's line. It prints to Logcat when printing is on and the print level exceeds that level's
 * constant, and writes to a log file when saving is on and the save level exceeds it. setSaveFlag
 * opens a timestamped file in the chosen directory and closes it when the path changes or saving
 * stops; setSaveFlag and writeFile share that single RandomAccessFile under lock. setAutoClean
 * starts a background FileCleaner over the current log directory.
 */
package pingan.speech.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PALogUtil {

    private static final String TAG = "PALogUtil";

    /**
     * Lower constants are more severe; a message passes when the configured level is strictly
     * greater, so level 2 admits error (0) and warn (1) but not debug (2).
     */
    private static final int VERBOSE = 4;
    private static final int INFO = 3;
    private static final int DEBUG = 2;
    private static final int WARN = 1;
    private static final int ERROR = 0;

    private static boolean printFlag = false;
    private static boolean saveFlag = false;
    private static boolean debugFlag = false;

    private static int mprintLevel = 2;
    /**
     * 5 exceeds VERBOSE (4), so every level is saved by default.
     */
    private static int mlogLevel = 5;

    /**
     * Guards the opening, closing and writing of mFileAccess across threads.
     */
    private static final Object lock = new Object();
    private static RandomAccessFile mFileAccess;
    private static String mLogPath;

    private static final String LOGFILE_HEAD = "PASpeechSDK_android_Log_";
    private static final String DEVIDER = "/";

    private static boolean autoCleanFlag = true;

    /**
     * 设置日志打印状态（默认不打印）
     *
     * @param flag 打印状态(true打印，false不打印)
     */
    public static void setPrintLog(boolean flag) {
        PALogUtil.printFlag = flag;
    }

    /**
     * 设置日志打印状态和日志打印级别（默认打印级别为2）
     *
     * @param flag        打印状态(true打印，false不打印)
     * @param printLevel 打印级别(大于0打印error，大于1打印warn，大于2打印debug，大于3打印info，大于4打印verbose)
     */
    public static void setPrintLog(boolean flag, int printLevel) {
        setPrintLog(flag);
        PALogUtil.mprintLevel = printLevel;
    }

    /**
     * 设置调试标志（默认关闭）
     *
     * @param flag 调试标志
     */
    public static void setDebugFlag(boolean flag) {
        PALogUtil.debugFlag = flag;
    }

    /**
     * 设置日志保存状态(默认不保存)，设置日志保存路径及日志保存级别(默认保存全部级别)，
     * 级别小于等于0时不做任何设置
     *
     * @param flag   保存状态(true保存，false不保存)
     * @param path   日志保存路径
     * @param level 保存级别(大于0保存error，大于1保存warn，大于2保存debug，大于3保存info，大于4保存verbose)
     */
    public static void setSaveFlag(boolean flag, String path, int level) {
        // A level of 0 or less ignores the whole call, flag and path included.
        if (level > 0) {
            PALogUtil.mlogLevel = level;
            setSaveFlag(flag, path);
        }
    }

    /**
     * 设置日志保存状态和日志保存路径(默认不保存)
     *
     * @param flag 保存状态(true保存，false不保存)
     * @param path 日志保存路径
     */
    public static void setSaveFlag(boolean flag, String path) {
        // Turning saving off, or a new path, closes the open file; saving opens one in the path.
        synchronized (lock) {
            if (mFileAccess != null && (!flag || !TextUtils.equals(path, mLogPath))) {
                try {
                    mFileAccess.close();
                } catch (IOException e) {
                    Log.e(TAG, "---close log file fail,err：" + Log.getStackTraceString(e));
                }
                mFileAccess = null;
            }
        }
        // Flag and path are stored after the close check; with the same path and saving still on,
        // the already open file stays in use.
        PALogUtil.saveFlag = flag;
        PALogUtil.mLogPath = path;
        if (saveFlag) {
            if (mFileAccess == null) {
                // Each open creates a new file named from the current second, so switching path
                // always starts a fresh file.
                openFile();
            }
        }
    }

    /**
     * 设置日志保存状态(默认不保存)，使用默认保存路径
     *
     * @param flag 保存状态(true保存，false不保存)
     */
    public static void setSaveFlag(boolean flag) {
        setSaveFlag(flag, FileUtil.getSdkDir());
    }


    /**
     * 输出verbose级别日志
     *
     * @param tag 日志TAG
     * @param msg 日志内容
     * @return Log的返回值，未打印时为0
     */
    public static int v(String tag, String msg) {
        int result = 0;
        // The prefix and its stack walk are built before the checks, so they cost the same whether
        // or not anything is logged; d, i, w, e and s repeat this pattern with their own
        // thresholds.
        msg = "[Thread:" + Thread.currentThread().getName() + "][Line:" + getLine() + "]---" + msg;
        if (printFlag && mprintLevel > VERBOSE) {
            result = Log.v(tag, msg);
        }
        if (saveFlag && mlogLevel > VERBOSE) {
            writeFile(tag, msg, "v");
        }

        return result;
    }

    /**
     * 输出debug级别日志
     *
     * @param tag 日志TAG
     * @param msg 日志内容
     * @return Log的返回值，未打印时为0
     */
    public static int d(String tag, String msg) {
        int result = 0;
        msg = "[Thread:" + Thread.currentThread().getName() + "][Line:" + getLine() + "]---" + msg;

        if (printFlag && mprintLevel > DEBUG) {
            result = Log.d(tag, msg);
        }
        if (saveFlag && mlogLevel > DEBUG) {
            writeFile(tag, msg, "d");
        }
        return result;
    }

    /**
     * 输出info级别日志
     *
     * @param tag 日志TAG
     * @param msg 日志内容
     * @return Log的返回值，未打印时为0
     */
    public static int i(String tag, String msg) {
        int result = 0;
        msg = "[Thread:" + Thread.currentThread().getName() + "][Line:" + getLine() + "]---" + msg;
        if (printFlag && mprintLevel > INFO) {
            result = Log.i(tag, msg);
        }
        if (saveFlag && mlogLevel > INFO) {
            writeFile(tag, msg, "i");
        }
        return result;
    }

    /**
     * 输出warn级别日志
     *
     * @param tag 日志TAG
     * @param msg 日志内容
     * @return Log的返回值，未打印时为0
     */
    public static int w(String tag, String msg) {
        int result = 0;
        msg = "[Thread:" + Thread.currentThread().getName() + "][Line:" + getLine() + "]---" + msg;
        if (printFlag && mprintLevel > WARN) {
            result = Log.w(tag, msg);
        }
        if (saveFlag && mlogLevel > WARN) {
            writeFile(tag, msg, "w");
        }
        return result;
    }

    /**
     * 输出error级别日志
     *
     * @param tag 日志TAG
     * @param msg 日志内容
     * @return Log的返回值，未打印时为0
     */
    public static int e(String tag, String msg) {
        int result = 0;
        msg = "[Thread:" + Thread.currentThread().getName() + "][Line:" + getLine() + "]---" + msg;
        if (printFlag && mprintLevel > ERROR) {
            result = Log.e(tag, msg);
        }
        if (saveFlag && mlogLevel > ERROR) {
            writeFile(tag, msg, "e");
        }
        return result;
    }

    /**
     * 以error级别的条件输出日志(打印时使用Log.w)
     *
     * @param tag 日志TAG
     * @param msg 日志内容
     * @return Log的返回值，未打印时为0
     */
    public static int s(String tag, String msg) {
        int result = 0;
        msg = "[Thread:" + Thread.currentThread().getName() + "][Line:" + getLine() + "]---" + msg;
        if (printFlag && mprintLevel > ERROR) {
            result = Log.w(tag, msg);
        }
        if (saveFlag && mlogLevel > ERROR) {
            writeFile(tag, msg, "s");
        }
        return result;
    }

    private static void openFile() {
        String path = "";
        // An empty path falls back to the SDK directory and records it, so later path comparisons
        // and setAutoClean see the real directory.
        if (!TextUtils.isEmpty(mLogPath)) {
            path = mLogPath;
        } else {
            path = FileUtil.getSdkDir();
            mLogPath = FileUtil.getSdkDir();
        }
        File mDirFile = new File(path);
        if (!mDirFile.exists()) {
            if (!mDirFile.mkdirs()) {
                // Calling e() here reaches only Logcat, because writeFile returns while
                // mFileAccess is still null.
                e(TAG, "mkdirs fail");
            }
        }
        // The name is LOGFILE_HEAD plus a 14-digit yyyyMMddHHmmss stamp and .txt, so two opens
        // within the same second use the same file.
        String fileName = path + PALogUtil.DEVIDER + LOGFILE_HEAD + getDateTime() + ".txt";
        File file = new File(fileName);
        try {
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    e(TAG, "createNewFile fail");
                }
            }
            mFileAccess = new RandomAccessFile(file, "rw");
        } catch (Exception e) {
            // If opening fails, mFileAccess stays null and later writes are silently skipped.
            e(TAG, "---create log file fail,err：" + Log.getStackTraceString(e));
        }
    }

    private static void writeFile(String tag, String message, String level) {
        // This unlocked check skips locking when no file is open; the recheck inside the lock
        // covers a close by setSaveFlag in between.
        if (mFileAccess == null) {
            return;
        }
        synchronized (lock) {
            if (mFileAccess == null) {
                return;
            }
            try {
                String strData = rebuildLogData(tag, message, level);
                byte[] buffer = strData.getBytes(StandardCharsets.UTF_8);
                mFileAccess.write(buffer, 0, buffer.length);
            } catch (IOException e) {
                // Not e(), which would write to the failing file again.
                Log.e(TAG, "---exception：" + Log.getStackTraceString(e));
            }
        }
    }

    public static String getDateTime() {
        Date date = new Date();
        // A new formatter is built per call, since SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String strDate = sdf.format(date);
        return strDate;
    }

    private static String rebuildLogData(String method, String info, String level) {
        StringBuilder sb = new StringBuilder();
        String time = getLogTime();
        sb.append("[").append(time).append("]");
        sb.append("[").append(method).append("]");
        sb.append("[").append(level).append("]");
        // Each record is [time][tag][level]message followed by CRLF and a space, so every record
        // after the first begins with a space.
        sb.append(info).append("\r\n ");
        return sb.toString();
    }

    private static String getLogTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
        String strDate = sdf.format(date);
        return strDate;
    }

    /**
     * 打印错误堆栈信息
     *
     * @param throwable 异常
     */
    public static void e(Throwable throwable) {
        // Prints to standard error only; the print and save flags play no part.
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }

    /**
     * 生成包含调用者类名、方法名和行号的TAG
     *
     * @param tag 添加在前面的TAG，可为空
     * @return 生成的TAG
     */
    private static String generateTag(String tag) {

        // The fixed depth assumes the chain caller, then s(msg), then generateTag; reached along
        // another path it names a different frame.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];

        String callerClazzName = caller.getClassName();

        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);

        String result = String.format(Locale.getDefault(), "[%s][%s](Line:%d)", callerClazzName, caller.getMethodName(), caller.getLineNumber());

        if (!TextUtils.isEmpty(tag)) {
            result = tag + " " + result;
        }

        return result;
    }

    /**
     * @return 日志调用处的行号
     */
    public static int getLine() {
        // Depth 4 gives the caller's line only when getLine runs directly inside a logging method
        // such as v; called from elsewhere it reports another frame.
        return Thread.currentThread().getStackTrace()[4].getLineNumber();
    }

    /**
     * @return 当前的行号
     */
    public static int getThisLine() {
        // One frame shallower than getLine, so it gives the line of the code that calls
        // getThisLine.
        return Thread.currentThread().getStackTrace()[3].getLineNumber();
    }

    public static int s(String msg) {
        int result = 0;
        // The tag is rebuilt from the stack on every call.
        String tag = generateTag("[java-sdk]");
        msg = "[" + Thread.currentThread().getName() +"] " + msg;
        if (printFlag && mprintLevel > ERROR) {
            result = Log.w(tag, msg);
        }
        if (saveFlag && mlogLevel > ERROR) {
            writeFile(tag, msg, "s");
        }
        return result;
    }

    public static boolean getDebugFlag() {
        // Only setDebugFlag writes this value, and nothing else in this class reads it.
        return debugFlag;
    }

    /**
     * The parameter shadows the static autoCleanFlag, which stays unchanged; passing false does
     * nothing.
     */
    public static void setAutoClean(boolean autoCleanFlag, int keepAlive) {
        if (autoCleanFlag) {
            // Days become milliseconds in long arithmetic through 24L; 7 days gives 604800000,
            // whereas in int arithmetic anything over 24 days would overflow.
            long millis = keepAlive * 24L * 60 * 60 * 1000;//保留时长(毫秒)
            try {
                FileCleaner cleaner = new FileCleaner();
                // Uses mLogPath as it stands now, so this belongs after the save path is set.
                cleaner.setSrcDir(mLogPath);
                cleaner.setExpireMillis(millis);
                cleaner.setLikeTag(LOGFILE_HEAD);
                // Cleaning runs on its own thread, so this method may return before any file is
                // deleted.
                Thread t = new Thread(cleaner);
                t.start();
            } catch (Exception e) {
                e(TAG, "delete log file error:" + Log.getStackTraceString(e));
            }
        }
    }
}
