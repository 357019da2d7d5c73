/*
 * Describes one Java thread by id, name, optional state and a stack text, and converts it to and
 * from JSON. The round trip loses detail: toJSONObject folds a non-empty state into the front of
 * the stack text and writes no nativeThread flag. fromJson reads back only id, name and stack, so
 * a written state ends up inside threadStack and nativeThread comes back false.
 */
package com.iflytek.crashcollect.baseinfocollect;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * java线程信息
 *
 */
public class ThreadInfo implements Serializable {
    private long threadId;
    private String threadName;
    private String threadState;
    private String threadStack;
    private boolean nativeThread;

    /**
     * State and the native flag are left at null and false here; set them afterwards through the
     * setters.
     */
    public ThreadInfo(long threadId, String threadName, String threadStack) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.threadStack = threadStack;
    }

    public static ThreadInfo fromJson(String json) {
        // Empty input returns null without logging; malformed JSON is logged and also returns
        // null.
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        ThreadInfo threadInfo = null;
        try {
            threadInfo = fromJson(new JSONObject(json));
        } catch (Exception e) {
            Logger.error("ThreadInfo", "toJson error", e);
        }
        return threadInfo;
    }

    public static ThreadInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        ThreadInfo threadInfo = null;
        try {
            // The opt getters do not throw on missing keys: an absent id reads as 0, and an absent
            // name or stack reads as an empty string.
            long threadId = jsonObject.optLong("threadId");
            String threadName = jsonObject.optString("threadName");
            String threadStack = jsonObject.optString("threadStack");

            threadInfo = new ThreadInfo(threadId, threadName, threadStack);
        } catch (Exception e) {
            Logger.error("ThreadInfo", "toJson error", e);
        }
        return threadInfo;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public String getThreadStack() {
        return threadStack;
    }

    public void setThreadStack(String threadStack) {
        this.threadStack = threadStack;
    }

    public String getThreadState() {
        return threadState;
    }

    public void setThreadState(String threadState) {
        this.threadState = threadState;
    }

    public boolean isNativeThread() {
        return nativeThread;
    }

    public void setNativeThread(boolean nativeThread) {
        this.nativeThread = nativeThread;
    }

    @Override
    public String toString() {
        // String concatenation or logging of a ThreadInfo therefore yields its JSON text, or an
        // empty string if serialization fails.
        return toJson();
    }

    /**
     * 转成json对象
     *
     * @return json 对象
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.putOpt("threadId", threadId);
            jsonObject.putOpt("threadName", threadName);
            // Example: state RUNNABLE with stack "at a.b(B.java)" writes threadStack as "RUNNABLE
            // at a.b(B.java)". With no state the stack is written unchanged, and a null stack then
            // leaves the key out.
            if (StringUtil.isEmpty(threadState)) {
                jsonObject.putOpt("threadStack", threadStack);
            } else {
                jsonObject.putOpt("threadStack", threadState + " " + threadStack);
            }
        } catch (Exception e) {
            Logger.error("ThreadInfo", "toJSONObject error", e);
        }
        return jsonObject;
    }

    public String toJson() {
        String json = "";
        try {
            json = toJSONObject().toString();
        } catch (Exception e) {
            Logger.error("ThreadInfo", "toJson error", e);
        }
        return json;
    }

}
