/*
 * Holds every crash-collection and upload setting in plain fields. The constructor fills in
 * defaults: all three crash monitors on, uploading on and allowed on mobile networks, plus
 * per-network daily limits and upload types. Beyond getters and setters, it keeps two lazily
 * created per-crash maps, one of key-value setup data and one of bounded operation logs, both
 * keyed by a crash key string. Lookups do not use the key directly; they scan the map and pick the
 * first key that appears inside a given log text. Construction also records a start timestamp that
 * timeSinceStart measures against.
 */
package com.iflytek.crashcollect.userstrategy;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.crashcollect.i.f.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 用户策略信息，保存崩溃收集与上传相关的配置
 */
public class UserStrategyInfo {
    private String appId;

    private String channelId;

    private String appPackageName;

    private String appVersion;

    private String uid;

    private boolean enableNativeCrashMonitor;

    private boolean enableJavaCrashMonitor;

    private boolean enableAnrCrashMonitor;

    /**
     * Has no constructor default, so it reads 0 until setCustomLogSize is called.
     */
    private int customLogSize;

    /**
     * Null until setCustomParms or the first putUserData; once set it may be a map object supplied
     * by the caller.
     */
    private Map<String, String> customParms;

    /**
     * Never assigned in the constructor, so it starts false.
     */
    private boolean debugable;

    /**
     * 20 * 1000 = 20000; used only to seed appReportDelay, which keeps its value whenever a
     * non-positive delay is offered.
     */
    private final int defaultAppReportDelay = 20*1000;

    private int appReportDelay;

    private final int defaultOpLogLimit = 100;

    /**
     * Crash key to its setup key-value pairs; null until the first accepted addCrashSetup, so
     * readers must handle null.
     */
    private HashMap<String, HashMap<String, String>> crashSetups;

    /**
     * Crash key to its operation names in insertion order; null until the first accepted addOpLog.
     */
    private HashMap<String, LinkedList<String>> opLogs;

    private boolean uploadOnlyWifi;

    private int maxTimesByWifi;

    private int maxDatasByWifi;

    private int maxTrafficsByWifi;

    private int maxTimesByMobile;

    private int maxDatasByMobile;

    private int maxTrafficsByMobile;

    private String workDir;

    private int uploadTypeByWifi;

    private int uploadTypeByMobile;

    private String usedApp;

    private boolean enableUpload;

    /**
     * Wall-clock milliseconds at construction; a value of 0 makes timeSinceStart report 0.
     */
    private long startTimeMs;

    public UserStrategyInfo() {
        // All three crash monitors start enabled; each can be turned off through its setter.
        this.enableNativeCrashMonitor = true;

        this.enableAnrCrashMonitor = true;

        this.enableJavaCrashMonitor = true;

        this.uploadOnlyWifi = false;

        this.appReportDelay = defaultAppReportDelay;

        this.maxTimesByWifi = 100;

        this.maxDatasByWifi = 100;

        // 100 * 1024 * 1024 = 104,857,600.
        this.maxTrafficsByWifi = 100 * 1024 * 1024;

        this.maxTimesByMobile = 100;

        this.maxDatasByMobile = 100;

        // 1 * 1024 * 1024 = 1,048,576, a hundredth of the Wifi limit.
        this.maxTrafficsByMobile = 1 * 1024 * 1024;

        this.uploadTypeByWifi = UploadType.UPLOAD_FULL;

        this.uploadTypeByMobile = UploadType.UPLOAD_LITE;

        this.enableUpload = true;

        // Read through the same helper that timeSinceStart uses, so both sides of its subtraction
        // come from one clock.
        startTimeMs = currentTimeMillis();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getChannelId() {
        return channelId;
    }

    void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getUid() {
        return uid;
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    public int getCustomLogSize() {
        return customLogSize;
    }

    void setCustomLogSize(int customLogSize) {
        this.customLogSize = customLogSize;
    }

    public Map<String, String> getCustomParms() {
        return customParms;
    }

    public void setCustomParms(Map<String, String> customParms) {
        this.customParms = customParms;
    }

    public boolean isEnableNativeCrashMonitor() {
        return enableNativeCrashMonitor;
    }

    public void setEnableNativeCrashMonitor(boolean enableNativeCrashMonitor) {
        this.enableNativeCrashMonitor = enableNativeCrashMonitor;
    }

    public boolean isEnableAnrCrashMonitor() {
        return enableAnrCrashMonitor;
    }

    public void setEnableAnrCrashMonitor(boolean enableANRCrashMonitor) {
        this.enableAnrCrashMonitor = enableANRCrashMonitor;
    }

    public boolean isEnableJavaCrashMonitor() {
        return enableJavaCrashMonitor;
    }

    public void setEnableJavaCrashMonitor(boolean enableJavaCrashMonitor) {
        this.enableJavaCrashMonitor = enableJavaCrashMonitor;
    }

    public boolean isDebugable() {
        return debugable;
    }

    public void setDebugable(boolean debugable) {
        this.debugable = debugable;
    }

    public void putUserData(Context ctx, String key, String data) {
        if (customParms == null){
            customParms = new HashMap<String, String>();
        }
        // If setCustomParms supplied the map, the entry is written into that caller's map object;
        // a later setCustomParms replaces the whole map and drops entries added here.
        this.customParms.put(key, data);
    }

    public void removeUserData(Context ctx, String key) {
        if (customParms == null){
            return;
        }
        this.customParms.remove(key);
    }

    public void addCrashSetup(final String crashId, final String key, final String value) {
        // Empty keys are refused; the lookup methods skip empty keys anyway, so such entries could
        // never be found.
        if (crashId == null || StringUtil.isEmpty(crashId)) {
            return;
        }
        // Null keys or values are refused, so every stored pair has both parts; empty strings are
        // accepted.
        if (key == null || value == null) {
            return;
        }
        if (crashSetups == null) {
            this.crashSetups = new HashMap<String, HashMap<String, String>>();
        }
        HashMap<String, String> tempHashMap = crashSetups.get(crashId);
        if (tempHashMap == null) {
            tempHashMap = new HashMap<String, String>();
            crashSetups.put(crashId, tempHashMap);
        }
        // A repeated key for the same crash overwrites the earlier value.
        tempHashMap.put(key, value);
    }

    public void addOpLog(final String crashId, final String opName) {
        // Null or empty operation names and crash keys are dropped before any map is created.
        if (opName == null || StringUtil.isEmpty(opName)) {
            return;
        }
        if (crashId == null || StringUtil.isEmpty(crashId)) {
            return;
        }
        if (this.opLogs == null) {
            this.opLogs = new HashMap<String, LinkedList<String>>();
        }
        LinkedList<String> tempList = opLogs.get(crashId);
        if (tempList == null) {
            tempList = new LinkedList<String>();
            opLogs.put(crashId, tempList);
        }
        // 如果操作记录超过最大限制,则移除最开始加入的记录
        if (tempList.size() >= defaultOpLogLimit) {
            // The check runs before the add, so a list holds at most 100 entries.
            tempList.remove(0);
        }
        // Appended at the tail, so the list runs oldest to newest; with 100 entries, adding a
        // 101st first removes the head and leaves the size at 100.
        tempList.add(opName);
    }

    public List<String> getOpLogByLog(String log) {
        if (StringUtil.isEmpty(log) || opLogs == null || opLogs.isEmpty()) {
            // The result for empty input or no stored logs is null, not an empty list, so callers
            // must check for it.
            return null;
        }
        List<String> tempList = null;
        // HashMap iteration order is unspecified, so when several stored keys occur in the log,
        // which one is returned is not fixed.
        for (Map.Entry<String, LinkedList<String>> entry : opLogs.entrySet()) {
            String crashId = entry.getKey();
            if (crashId != null && !TextUtils.isEmpty(crashId)) {
                if (log.contains(crashId)) {
                    // The stored list itself is returned, so changes made to it alter the kept
                    // log.
                    tempList = entry.getValue();
                    break;
                }
            }
        }
        return tempList;
    }

    public Map<String, String> getCrashSetupByLog(String log) {
        if (StringUtil.isEmpty(log) || crashSetups == null || crashSetups.isEmpty()) {
            return null;
        }
        HashMap<String, String> crashSetup = null;
        for (Map.Entry<String, HashMap<String, String>> entry : crashSetups.entrySet()) {
            String crashId = entry.getKey();
            if (crashId != null && !TextUtils.isEmpty(crashId)) {
                // Substring match: a log containing "abc" also matches a stored key "ab", and if
                // both are stored either may win.
                if (log.contains(crashId)) {
                    crashSetup = entry.getValue();
                    break;
                }
            }
        }
        return crashSetup;
    }

    public boolean isUploadOnlyWifi() {
        return uploadOnlyWifi;
    }

    public void setUploadOnlyWifi(boolean uploadOnlyWifi) {
        this.uploadOnlyWifi = uploadOnlyWifi;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getAppReportDelay() {
        return appReportDelay;
    }

    public void setAppReportDelay(int appReportDelay) {
        // A zero or negative delay is ignored and the current value is kept; after construction,
        // setAppReportDelay(-5) leaves 20000.
        if (appReportDelay <= 0){
            return;
        }
        this.appReportDelay = appReportDelay;
    }

    public int getMaxTimesByWifi() {
        return maxTimesByWifi;
    }

    public void setMaxTimesByWifi(int maxTimesByWifi) {
        this.maxTimesByWifi = maxTimesByWifi;
    }

    public int getMaxDatasByWifi() {
        return maxDatasByWifi;
    }

    public void setMaxDatasByWifi(int maxDatasByWifi) {
        this.maxDatasByWifi = maxDatasByWifi;
    }

    public int getMaxTrafficsByWifi() {
        return maxTrafficsByWifi;
    }

    public void setMaxTrafficsByWifi(int maxTrafficsByWifi) {
        this.maxTrafficsByWifi = maxTrafficsByWifi;
    }

    public int getMaxTimesByMobile() {
        return maxTimesByMobile;
    }

    public void setMaxTimesByMobile(int maxTimesByMobile) {
        this.maxTimesByMobile = maxTimesByMobile;
    }

    public int getMaxDatasByMobile() {
        return maxDatasByMobile;
    }

    public void setMaxDatasByMobile(int maxDatasByMobile) {
        this.maxDatasByMobile = maxDatasByMobile;
    }

    public int getMaxTrafficsByMobile() {
        return maxTrafficsByMobile;
    }

    public void setMaxTrafficsByMobile(int maxTrafficsByMobile) {
        this.maxTrafficsByMobile = maxTrafficsByMobile;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    public int getUploadTypeByMobile() {
        return uploadTypeByMobile;
    }

    public void setUploadTypeByMobile(int uploadTypeByMobile) {
        this.uploadTypeByMobile = uploadTypeByMobile;
    }

    public int getUploadTypeByWifi() {
        return uploadTypeByWifi;
    }

    public void setUploadTypeByWifi(int uploadTypeByWifi) {
        this.uploadTypeByWifi = uploadTypeByWifi;
    }

    public String getUsedApp() {
        return usedApp;
    }

    public void setUsedApp(String usedApp) {
        this.usedApp = usedApp;
    }

    public boolean isEnableUpload() {
        return enableUpload;
    }

    public void setEnableUpload(boolean enableUpload) {
        this.enableUpload = enableUpload;
    }

    public long getStartTimeMs(){
        return startTimeMs;
    }

    public void setStartTimeMs(long startTimeMs){
        this.startTimeMs = startTimeMs;
    }


    /**
     * Single clock source for both the recorded start time and the elapsed-time calculation.
     */
    private long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public long timeSinceStart() {
        // A start of 0, as after setStartTimeMs(0), is reported as 0 elapsed rather than the full
        // epoch time.
        if (startTimeMs == 0){
            return 0;
        }else {
            // Wall-clock difference in milliseconds, so a change of system time shifts the result.
            return currentTimeMillis() - startTimeMs;
        }
    }

}
