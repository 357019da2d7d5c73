/*
 * Exposes crash-collection configuration as static calls that each forward to one UserStrategyInfo
 * built in the class's static initializer, so every caller in the process reads and writes the
 * same settings. Setters store values and getters read them back. The crash-setup and
 * operation-log calls fill per-crash maps, which are later found by searching a log's text for a
 * stored crash key. setDebugable is the one setter that also changes another component: it
 * switches Logger output along with the stored flag. getCacheUid differs from getUid by reading a
 * persisted value through SettingsManager instead of the in-memory field.
 */
package com.iflytek.crashcollect.userstrategy;

import android.content.Context;

import com.iflytek.crashcollect.settings.SettingsManager;
import com.iflytek.crashcollect.i.Logger;

import java.util.List;
import java.util.Map;

/**
 * 用户策略入口类
 */
public class UserStrategy {
    /**
     * The single shared instance behind every method here; it is created when the class loads, so
     * no static call can see it null.
     */
    private static UserStrategyInfo userStrategyInfo;

    static {
        userStrategyInfo = new UserStrategyInfo();
    }

    /***
     * 设置APPID
     *
     * @param appId
     *            开发者appId
     */
    public static void setAppId(String appId) {
        userStrategyInfo.setAppId(appId);
    }

    /**
     * 设置渠道ID
     *
     * @param channelId
     */
    public static void setChannelId(String channelId) {
        // UserStrategyInfo.setChannelId, setUid and setCustomLogSize are package-private, so
        // outside this package these facade methods are the way to set them.
        userStrategyInfo.setChannelId(channelId);
    }

    /**
     * 设置是否debug模式, 默认为false
     *
     * @param debugable
     */
    public static void setDebugable(boolean debugable) {
        userStrategyInfo.setDebugable(debugable);
        // Logger's debug switch is kept in step with the stored flag; setting only the field would
        // leave logging output unchanged.
        Logger.setDebugEnabled(debugable);
    }

    /**
     * 设置用户标示
     *
     * @param uid
     */
    public static void setUid(String uid) {
        userStrategyInfo.setUid(uid);
    }

    /**
     * 是否允许native crash监控,默认为允许
     *
     * @param enableNativeCrashMonitor
     */
    public static void setEnableNativeCrashMonitor(boolean enableNativeCrashMonitor) {
        userStrategyInfo.setEnableNativeCrashMonitor(enableNativeCrashMonitor);
    }

    /**
     * @return 是否允许native crash监控
     */
    public static boolean isEnableNativeCrashMonitor() {
        return userStrategyInfo.isEnableNativeCrashMonitor();
    }

    /**
     * 是否允许Java crash监控,默认为允许
     *
     * @param enableJavaCrashMonitor
     */
    public static void setEnableJavaCrashMonitor(boolean enableJavaCrashMonitor) {
        userStrategyInfo.setEnableJavaCrashMonitor(enableJavaCrashMonitor);
    }

    /**
     * @return 是否允许Java crash监控
     */
    public static boolean isEnableJavaCrashMonitor() {
        return userStrategyInfo.isEnableJavaCrashMonitor();
    }

    /**
     * 是否允许ANR crash监控,默认为允许
     *
     * @param enableANRCrashMonitor
     */
    public static void setEnableAnrCrashMonitor(boolean enableANRCrashMonitor) {
        userStrategyInfo.setEnableAnrCrashMonitor(enableANRCrashMonitor);
    }

    /**
     * @return 是否允许ANR crash监控
     */
    public static boolean isEnableAnrCrashMonitor() {
        return userStrategyInfo.isEnableAnrCrashMonitor();
    }

    /**
     * 设置本地crash日志大小
     *
     * @param logsize
     */
    public static void setCustomLogSize(int logsize) {
        // UserStrategyInfo gives this no default, so the size reads 0 until this is called; the
        // value is stored without any range check.
        userStrategyInfo.setCustomLogSize(logsize);
    }

    /**
     * 设置自定义的参数列表
     *
     * @param customParms
     */
    public static void setCustomParms(Map<String, String> customParms) {
        // The map reference itself is kept, so later putUserData calls add their entries into this
        // same map object.
        userStrategyInfo.setCustomParms(customParms);
    }

    /**
     * 返回用户策略信息
     *
     * @return
     */
    public static UserStrategyInfo getUserStrategyInfo() {
        // Returns the live shared object rather than a copy, so changes made through it are seen
        // by every static getter here.
        return userStrategyInfo;
    }

    /**
     * 添加用户自定义的数据
     *
     * @param ctx
     * @param key
     * @param data
     */
    public static void putUserData(Context ctx, String key, String data) {
        // The entry lands in the custom-parameter map, which is created on first use if no map was
        // set.
        userStrategyInfo.putUserData(ctx, key, data);
    }

    /**
     * 添加用户信息
     *
     * @param crashMsg
     * @param key
     * @param value
     */
    public static void addCrashSetup(String crashMsg, String key, String value) {
        // The first argument is the key that getCrashSetupByLog later searches for inside a log's
        // text; calls with a null or empty first argument, or a null key or value, are dropped.
        userStrategyInfo.addCrashSetup(crashMsg, key, value);
    }

    /**
     * 添加操作日志，超出上限时移除最早的记录
     *
     * @param crashMsg
     * @param opLog
     */
    public static void addOpLog(String crashMsg, String opLog) {
        // Entries are grouped by the first argument and capped at 100 per group; a null or empty
        // argument drops the call.
        userStrategyInfo.addOpLog(crashMsg, opLog);
    }

    /**
     * 通过log的内容得到crashId对应的操作log信息
     *
     * @param log
     * @return
     */
    public static List<String> getOpLogByLog(String log) {
        // Returns the list of the first stored key found as a substring of the log, or null when
        // the log is empty or no key matches.
        return userStrategyInfo.getOpLogByLog(log);
    }

    /**
     * 通过log的内容得到crashId对应的用户信息
     *
     * @param log
     * @return
     */
    public static Map<String, String> getCrashSetupByLog(String log) {
        // Same substring search as getOpLogByLog but over the crash-setup maps; null means no
        // stored key occurs in the log.
        return userStrategyInfo.getCrashSetupByLog(log);
    }

    /**
     * @return 是否只有在wifi状态下才允许上传
     */
    public static boolean isUploadOnlyWifi() {
        return userStrategyInfo.isUploadOnlyWifi();
    }

    /**
     * 设置是否只有在wifi状态下才允许上传，默认为false
     *
     * @param onlyWifi
     */
    public static void setUploadOnlyWifi(boolean onlyWifi) {
        userStrategyInfo.setUploadOnlyWifi(onlyWifi);
    }

    /**
     * @return 联网后数据上传的延迟
     */
    public static int getAppReportDelay() {
        return userStrategyInfo.getAppReportDelay();
    }

    /**
     * 设置联网后数据上传的延迟
     *
     * @param appReportDelay
     *            数据上传的延迟
     */
    public static void setAppReportDelay(int appReportDelay) {
        // Zero or negative delays are ignored, leaving the previous value in place (20000 by
        // default).
        userStrategyInfo.setAppReportDelay(appReportDelay);
    }

    /**
     * @return 每日允许wifi环境下上传次数
     */
    public static int getMaxTimesByWifi() {
        return userStrategyInfo.getMaxTimesByWifi();
    }

    /**
     *设置每日wifi环境下允许上传次数，默认100
     *
     * @param maxTimesByWifi
     */
    public static void setMaxTimesByWifi(int maxTimesByWifi) {
        userStrategyInfo.setMaxTimesByWifi(maxTimesByWifi);
    }

    /**
     * @return 每日允许wifi环境下上传的条数
     */
    public static int getMaxDatasByWifi() {
        return userStrategyInfo.getMaxDatasByWifi();
    }

    /**
     *设置每日wifi环境下允许上传的条数，默认100
     *
     * @param maxDatasByWifi
     */
    public static void setMaxDatasByWifi(int maxDatasByWifi) {
        userStrategyInfo.setMaxDatasByWifi(maxDatasByWifi);
    }

    /**
     * @return 每日允许wifi环境下上传流量
     */
    public static int getMaxTrafficsByWifi() {
        return userStrategyInfo.getMaxTrafficsByWifi();
    }

    /**
     *设置每日wifi环境下允许上传流量,默认100M
     *
     * @param maxTrafficsByWifi
     */
    public static void setMaxTrafficsByWifi(int maxTrafficsByWifi) {
        // The stored default is 100 * 1024 * 1024 = 104,857,600, which is the 100M noted above.
        userStrategyInfo.setMaxTrafficsByWifi(maxTrafficsByWifi);
    }

    /**
     * @return 每日允许mobile环境下上传次数
     */
    public static int getMaxTimesByMobile() {
        return userStrategyInfo.getMaxTimesByMobile();
    }

    /**
     *设置每日mobile环境下允许上传次数,默认100
     *
     * @param maxTimesByMobile
     */
    public static void setMaxTimesByMobile(int maxTimesByMobile) {
        userStrategyInfo.setMaxTimesByMobile(maxTimesByMobile);
    }

    /**
     * @return 每日允许mobile环境下上传最大条数
     */
    public static int getMaxDatasByMobile() {
        return userStrategyInfo.getMaxDatasByMobile();
    }

    /**
     *设置每日mobile环境下允许上传最大条数,默认100
     *
     * @param maxDatasByMobile
     */
    public static void setMaxDatasByMobile(int maxDatasByMobile) {
        userStrategyInfo.setMaxDatasByMobile(maxDatasByMobile);
    }

    /**
     * @return 每日允许mobile环境下上传流量
     */
    public static int getMaxTrafficsByMobile() {
        return userStrategyInfo.getMaxTrafficsByMobile();
    }

    /**
     *设置每日mobile环境下允许上传流量,默认1M
     *
     * @param maxTrafficsByMobile
     */
    public static void setMaxTrafficsByMobile(int maxTrafficsByMobile) {
        // The stored default is 1 * 1024 * 1024 = 1,048,576.
        userStrategyInfo.setMaxTrafficsByMobile(maxTrafficsByMobile);
    }

    /**
     * @return SDK工作目录
     */
    public static String getWorkDir() {
        return userStrategyInfo.getWorkDir();
    }

    /**
     * 设置SDK工作目录
     *
     * @param workDir
     */
    public static void setWorkDir(String workDir) {
        userStrategyInfo.setWorkDir(workDir);
    }

    /**
     * @return Mobile环境下把数据发送到服务器上的上传类型。
     */
    public static int getUploadTypeByMobile() {
        return userStrategyInfo.getUploadTypeByMobile();
    }

    /**
     * 设置mobile环境下的上传类型
     *
     * @param uploadTypeByMobile
     */
    public static void setUploadTypeByMobile(int uploadTypeByMobile) {
        // The UploadType constants give the named values; the mobile default is UPLOAD_LITE (0)
        // and the Wifi default UPLOAD_FULL (1), and any other int is stored as is.
        userStrategyInfo.setUploadTypeByMobile(uploadTypeByMobile);
    }

    /**
     * @return  Wifi环境下把数据发送到服务器上的上传类型。
     */
    public static int getUploadTypeByWifi() {
        return userStrategyInfo.getUploadTypeByWifi();
    }

    /**
     * 设置Wifi环境下的上传类型
     *
     * @param uploadTypeByWifi
     */
    public static void setUploadTypeByWifi(int uploadTypeByWifi) {
        userStrategyInfo.setUploadTypeByWifi(uploadTypeByWifi);
    }

    /**
     * 设置usedApp标识
     *
     * @param usedApp
     */
    public static void setUsedApp(String usedApp) {
        userStrategyInfo.setUsedApp(usedApp);
    }

    /**
     *
     * @param appVersion  设置app版本号
     */
    public static void setAppVersion(String appVersion) {
        userStrategyInfo.setAppVersion(appVersion);
    }

    /**
     *  设置app包名
     * @param appPackageName
     */
    public static void setAppPackageName(String appPackageName) {
        userStrategyInfo.setAppPackageName(appPackageName);
    }

    /**
     *  设置可以数据上报，默认为true
     */
    public static void setEnableUpload(boolean enableUpload) {
        userStrategyInfo.setEnableUpload(enableUpload);
    }

    /**
     *  @return 是否上传数据
     */
    public static boolean isEnableUpload() {
        return userStrategyInfo.isEnableUpload();
    }

    /**
     *  获得上传uid
     */
    public static String getUid(){
        return userStrategyInfo.getUid();
    }

    /**
     *  获得缓存的uid
     */
    public static String getCacheUid() {
        // Starts empty so that a missing SettingsManager instance yields an empty string rather
        // than null.
        String sUid = "";
        final SettingsManager settingsManager = SettingsManager.getInstance();
        if (settingsManager != null) {
            // Reads the value persisted under the "uid" key, which need not match the in-memory
            // uid returned by getUid.
            sUid = settingsManager.getString("uid");
        }
        return sUid;
    }

    /**
     *  获得从启动到现在的时间（单位 毫秒）
     */
    public static long timeSinceStart(){
        // Measured from when the shared UserStrategyInfo was constructed, at class load, unless
        // setStartTimeMs changed it; a start time of 0 gives 0.
        return userStrategyInfo.timeSinceStart();
    }
}
