/*
 * Keeps recent log lines in memory, newest first, bounded by a total character count, and hands
 * them back as one string. log formats each message with time, process id, thread id, level and
 * tag, pushes it to the front of a list, and evicts from the back once the budget is exceeded.
 * getLog joins the list in newest-to-oldest order. The list, the shared StringBuilder and the size
 * counter are only read or changed while holding one lock, because all three are shared across
 * calls.
 */
package com.iflytek.crashcollect.log;

import android.os.Process;
import android.util.Log;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.util.date.DateFormatter;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 日志Buffer管理
 *
 */
public final class LogBuffer implements LogSink {
    /** 默认缓存的最大容量（按字符数计） */
    private static final int DEFAULT_MAX_SIZE = 10 * 1024;

    /**
     * Monitor held by every method that touches entries, builder, currentSize or maxLength.
     */
    private byte[] lock = new byte[1];

    /**
     * Captured once in the constructor; the thread id, by contrast, is read on each log call.
     */
    private int pid;
    /**
     * Scratch buffer reused by log and getLog. It is cleared before and after each use, so no text
     * carries over from one call to the next.
     */
    private StringBuilder builder;

    private LinkedList<String> entries;

    private int maxLength = DEFAULT_MAX_SIZE;
    /**
     * Sum of the characters of all entries now held; the separators added by getLog are not
     * counted.
     */
    private int currentSize = 0;

    /** 构造函数 */
    public LogBuffer() {
        super();
        pid = Process.myPid();
    }

    /** 按从新到旧的顺序拼接所有缓存的日志，以 "!@#" 分隔 */
    @Override
    public String getLog() {
        synchronized(lock) {
            // Returns null, not an empty string, when nothing has been logged yet.
            if (CollectionUtils.isEmpty(entries)) {
                return null;
            }
            if (builder == null) {
                builder = new StringBuilder();
            }
            builder.delete(0, builder.length());
            Iterator<String> it = entries.iterator();
            while (it.hasNext()) {
                String entry = it.next();
                builder.append(entry);
                if (it.hasNext()) {
                    builder.append("!@#");
                }
            }

            String content = builder.toString();
            builder.delete(0, builder.length());
            return content;
        }
    }

    @Override
    public void log(String level, String tag, String message) {
        synchronized(lock) {
            if (entries == null) {
                entries = new LinkedList<String>();
            }
            if (builder == null) {
                builder = new StringBuilder();
            }
            builder.delete(0, builder.length());
            int tid = Process.myTid();
            String now = DateFormatter.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
            // Each line is the time, pid, tid, level and tag separated by spaces, then a colon, a
            // space and the message.
            builder.append(now).append(" ").append(pid).append(" ").append(tid).
                    append(" ").append(level).append(" ").append(tag).append(": ").append(message);
            String log = builder.toString();
            entries.addFirst(log);
            if (Logger.isDebugEnabled()) {
                Logger.debug("CustomLogImpl", "log | log = " + log);
            }

            // builder still holds exactly the new line here, so its length is that line's length.
            currentSize += builder.length();
            if (currentSize > maxLength) { //大于最大容量
                // Example with the default budget of 10240: 10000 held plus a new 500-character
                // line makes 10500, so one oldest 300-character line is dropped, leaving 10200.
                // The newest line is never evicted by this loop.
                while (currentSize > maxLength && entries.size() > 1) {
                    String last = entries.getLast();
                    int lastLength = last.length();
                    entries.removeLast();
                    currentSize -= lastLength;
                }
                // A single line longer than the budget is cut to its first maxLength characters,
                // which keeps the timestamp prefix and drops the end of the message.
                if (currentSize > maxLength && entries.size() == 1) {
                    String last = entries.getFirst();
                    last = last.substring(0, maxLength);
                    entries.removeFirst();
                    entries.addFirst(last);
                    currentSize = maxLength;
                }
            }
            builder.delete(0, builder.length());
        }
    }

    @Override
    public void log(String level, String tag, String message, Throwable tr) {
        // The stack trace is appended after a space, so it is stored and counted as part of one
        // entry.
        String stackTrace = Log.getStackTraceString(tr);
        message += " " + stackTrace;
        log(level, tag, message);
    }

    @Override
    public void setMaxSize(int maxSize) {
        synchronized(lock) {
            // Zero or negative sizes restore the default. A smaller limit does not trim existing
            // entries until the next log call.
            if (maxSize > 0) {
                this.maxLength = maxSize;
            } else {
                this.maxLength = DEFAULT_MAX_SIZE;
            }
        }
    }
}
