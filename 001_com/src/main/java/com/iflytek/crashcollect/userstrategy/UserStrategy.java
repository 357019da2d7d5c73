package com.iflytek.crashcollect.userstrategy;

import android.content.Context;

import com.iflytek.crashcollect.settings.SettingsManager;
import com.iflytek.crashcollect.util.Logger2;

import java.util.List;
import java.util.Map;

/**
 * 静态封装 UserStrategyInfo，设定应用和用户相关的信息以及数据上传策略等
 */
public class UserStrategy {	
	/**
	 * One shared UserStrategyInfo sits behind every static method. It is built when this class is
	 * first loaded, so timeSinceStart() counts from then. Nothing here synchronizes access.
	 */
	private static UserStrategyInfo strategyInfo = new UserStrategyInfo();
	
	public static void setAppId(String appId) {
		strategyInfo.setAppId(appId);
	}

	public static void setChannelId(String channelId) {
		strategyInfo.setChannelId(channelId);
	}
	
	public static void setDebugable(boolean debugable) {
		// This keeps Logger2 in step with the stored flag. Calling strategyInfo.setDebugable
		// directly would change only the flag.
		strategyInfo.setDebugable(debugable);
        Logger2.setDebug(debugable);
	}

	public static void setUid(String uid) {
		strategyInfo.setUid(uid);
	}
		
	public static void setEnableNativeCrashMonitor(boolean enableNativeCrashMonitor) {
        strategyInfo.setEnableNativeCrashMonitor(enableNativeCrashMonitor);
	}
	public static boolean isEnableNativeCrashMonitor() {
		return strategyInfo.isEnableNativeCrashMonitor();
	}
	
	public static void setEnableJavaCrashMonitor(boolean enableJavaCrashMonitor) {
        strategyInfo.setEnableJavaCrashMonitor(enableJavaCrashMonitor);
	}
	public static boolean isEnableJavaCrashMonitor() {
		return strategyInfo.isEnableJavaCrashMonitor();
	}
	
	public static void setEnableAnrCrashMonitor(boolean enableAnrCrashMonitor) {
        strategyInfo.setEnableAnrCrashMonitor(enableAnrCrashMonitor);
	}
	public static boolean isEnableAnrCrashMonitor() {
		return strategyInfo.isEnableAnrCrashMonitor();
	}
	
	/**
	 * The map is kept by reference and putUserData later writes into it, so the caller's map
	 * changes too. A map that rejects put makes those calls throw. Passing null lets the next
	 * putUserData start a fresh HashMap.
	 */
	public static void setCustomParms(Map<String, String> userParms) {
        strategyInfo.setCustomParms(userParms);
	}
	
	public static void setCustomLogSize(int customLogSize) {
        strategyInfo.setCustomLogSize(customLogSize);
	}
	
	/**
	 * Returns the live shared instance, not a snapshot, so changes made through it affect every
	 * caller.
	 */
	public static UserStrategyInfo getUserStrategyInfo() {
		return strategyInfo;
	}
	
	/**
	 * 保存用户自定义信息（存入内存中的自定义参数表）
	 * @param context Context
	 * @param key 用户自定义键值
	 * @param value 用户自定义信息
	 */
	public static void putUserData(Context context, String key, String value)  {
        // context is not read by UserStrategyInfo.putUserData. A repeated key replaces its earlier
        // value.
        strategyInfo.putUserData(context, key, value);
	}

    /**
     * 添加与 crash 日志关键词关联的键值信息
	 * @param log crash 日志关键词
	 * @param key 键
	 * @param value 值
	 */
	public static void addCrashSetup(String log, String key, String value) {
        // The call is ignored when log is empty or key or value is null. Matching is by substring:
        // any crash log containing log gets this map.
        strategyInfo.addCrashSetup(log,key,value);
	}
    /**
     *
     * @param log crash栈关键词
     * @param opLog 操作日志 eg:登陆失败(code:200, msg:用户名错误)
     */
	public static void addOpLog(String log, String opLog)  {
        // The call is ignored when either argument is empty. Each keyword keeps a bounded list,
        // and the oldest entries are dropped first.
        strategyInfo.addOpLog(log,opLog);
	}
    /**
     * Returns the stored list itself, or null when log is empty or no keyword occurs in it. If
     * several keywords occur, which one wins is not fixed, because the map is a HashMap.
     */
    public static List<String> getOpLogByLog(String log){
        return strategyInfo.getOpLogByLog(log);
    }

	/**
	 * Same matching rules as getOpLogByLog, and the returned map is the stored one.
	 */
	public static Map<String, String> getCrashSetupByLog(String log) {
        return strategyInfo.getCrashSetupByLog(log);
	}

	/**
	 * 是否仅在 Wi-Fi 网络下上传数据
	 * @return 是否仅在 Wi-Fi 网络下上传数据
	 */
	public static boolean isUploadOnlyWifi() {
		return strategyInfo.isUploadOnlyWifi();
	}

	/**
	 * 设置仅在 Wi-Fi 网络下上传数据，默认为 false 。
	 * @param uploadOnlyWifi 是否仅在 Wi-Fi 网络下上传
	 */
	public static void setUploadOnlyWifi(boolean uploadOnlyWifi) {
		strategyInfo.setUploadOnlyWifi(uploadOnlyWifi);
	}

	/**
	 * 获取上传数据的最大延迟时间
	 * @return 上传数据的最大延迟时间（毫秒）
	 */
	public static int getAppReportDelay() {
		return strategyInfo.getAppReportDelay();
	}

	/**
	 * 设置上传数据的最大延迟时间，小于等于0的值被忽略
	 * @param appReportDelay 上传延迟时间，单位为毫秒（ms）（默认20s）
	 */
	public static void setAppReportDelay(int appReportDelay) {
		strategyInfo.setAppReportDelay(appReportDelay);
	}

	/**
	 * 获取 Wi-Fi 联网时日志缓存的最大数量
	 * @return Wi-Fi 联网时日志缓存的最大数量（条数，默认100条）
	 */
	public static int getMaxTimesByWifi() {
		return strategyInfo.getMaxTimesByWifi();
	}

	/**
	 * 设置 Wi-Fi 联网时日志缓存的最大数量
	 * @param maxTimesByWifi Wi-Fi 联网时日志缓存的最大数量（条数，默认100条）
	 */
	public static void setMaxTimesByWifi(int maxTimesByWifi) {
		strategyInfo.setMaxTimesByWifi(maxTimesByWifi);
	}

	/**
	 * 获取 Wi-Fi 联网时日志缓存的最大文件数量
	 * @return Wi-Fi 联网时日志缓存的最大文件数量（默认100）
	 */
	public static int getMaxDatasByWifi() {
		return strategyInfo.getMaxDatasByWifi();
	}

	/**
	 * 设置Wi-Fi联网时日志缓存文件的最大数量（默认100）
	 * @param maxDatasByWifi Wi-Fi联网时日志缓存文件的最大数量
	 */
	public static void setMaxDatasByWifi(int maxDatasByWifi) {
		strategyInfo.setMaxDatasByWifi(maxDatasByWifi);
	}
	
	/**
	 * 获取 Wi-Fi 联网时日志缓存的最大流量大小
	 * @return Wi-Fi 联网时日志缓存的最大流量大小
	 */
	public static int getMaxTrafficsByWifi() {
		// The default is 100 * 1024 * 1024 = 104,857,600. No setter here checks the range.
		return strategyInfo.getMaxTrafficsByWifi();
	}

	/**
	 * 设置 Wi-Fi 联网时日志缓存文件的最大流量大小
	 * @param maxTrafficsByWifi Wi-Fi 联网时日志缓存文件的最大流量大小
	 */
	public static void setMaxTrafficsByWifi(int maxTrafficsByWifi) {
		strategyInfo.setMaxTrafficsByWifi(maxTrafficsByWifi);
	}

	/**
	 * 获取非 Wi-Fi 联网环境日志缓存的最大条数
	 * @return 日志缓存的条数（默认100条）
	 */
	public static int getMaxTimesByMobile() {
		return strategyInfo.getMaxTimesByMobile();
	}

	/**
	 * 设置非 Wi-Fi 联网环境日志缓存的最大条数
	 * @param maxTimesByMobile 日志缓存的条数（默认100条）
	 */
	public static void setMaxTimesByMobile(int maxTimesByMobile) {
		strategyInfo.setMaxTimesByMobile(maxTimesByMobile);
	}

	/**
	 * 获取非 Wi-Fi 联网环境日志缓存文件的最大数量
	 * @return 日志缓存文件的最大数量（默认100）
	 */
	public static int getMaxDatasByMobile() {
		return strategyInfo.getMaxDatasByMobile();
	}

	/**
	 * 设置非 Wi-Fi 联网时日志缓存文件的最大数量（默认100）
	 * @param maxDatasByMobile 非 Wi-Fi 联网时日志缓存文件的最大数量
	 */
	public static void setMaxDatasByMobile(int maxDatasByMobile) {
		strategyInfo.setMaxDatasByMobile(maxDatasByMobile);
	}
	
	/**
	 * 获取非 Wi-Fi 联网环境日志缓存的最大文件大小
	 * @return 日志缓存的最大文件大小
	 */
	public static int getMaxTrafficsByMobile() {
		// The default is 1 * 1024 * 1024 = 1,048,576, a hundredth of the Wi-Fi limit.
		return strategyInfo.getMaxTrafficsByMobile();
	}

	/**
	 * 设置非 Wi-Fi 联网环境日志缓存文件的最大流量大小
	 * @param maxTrafficsByMobile 非 Wi-Fi 联网环境日志缓存文件的最大流量大小
	 */
	public static void setMaxTrafficsByMobile(int maxTrafficsByMobile) {
		strategyInfo.setMaxTrafficsByMobile(maxTrafficsByMobile);
	}

	/**
	 * 获取工作目录
	 * @return 工作目录
	 */
	public static String getWorkDir() {
		return strategyInfo.getWorkDir();
	}

	/**
	 * 设置 App 工作目录
     * @param directory 一般设置为文件主目录
	 */
	public static void setWorkDir(String directory) {
		strategyInfo.setWorkDir(directory);
	}


	/**
	 * 获取非 Wi-Fi 的上传方式
     *
     * @return 非 Wi-Fi 的上传方式（默认0）
	 */
	public static int getUploadTypeByMobile() {
		return strategyInfo.getUploadTypeByMobile();
	}
	
	/**
	 * 设置非 Wi-Fi 的上传方式
     * @param uploadType 上传方式
	 */
	public static void setUploadTypeByMobile(int uploadType) {
		strategyInfo.setUploadTypeByMobile(uploadType);
	}

	/**
	 * 获取 Wi-Fi 的上传方式
     *
     * @return Wi-Fi 的上传方式（默认1）
	 */
	public static int getUploadTypeByWifi() {
		return strategyInfo.getUploadTypeByWifi();
	}

	/**
	 * 设置 Wi-Fi 的上传方式
	 * @param uploadType 上传方式
	 */
	public static void setUploadTypeByWifi(int uploadType) {
		strategyInfo.setUploadTypeByWifi(uploadType);
	}

	/**
	 * 设置使用Crash服务的App信息
	 * @param usedApp 使用的App信息
	 */
	public static void setUsedApp(String usedApp) {
		strategyInfo.setUsedApp(usedApp);
	}

    public static void setAppVersion(String appVersion){
        strategyInfo.setAppVersion(appVersion);
    }

    public static void setAppPackageName(String pname){
        strategyInfo.setAppPackageName(pname);
    }
	/**
	 * 设定是否需要进行上传数据操作
	 * @param isUpload true 则进行上传操作，默认为 true
	 */
	public static void setEnableUpload(boolean isUpload) {
		strategyInfo.setEnableUpload(isUpload);
	}
	
	/**
	 * 获得是否允许上传
	 * @return 获得是否允许上传
	 */
	public static boolean isEnableUpload() {
		return strategyInfo.isEnableUpload();
	}

    public static String getUid(){
        return strategyInfo.getUid();
    }

    /**
     * 获取本地设置中缓存的 uid
     * @return 缓存的 uid，没有设置管理器时为空字符串
     */
    public static String getCacheUid() {
        String uid = "";
        SettingsManager settingsManager;
        // SettingsManager may not exist yet, and then the empty string is returned without calling
        // into it. Unlike getUid(), this reads the persisted value, not the in-memory one.
        if((settingsManager = SettingsManager.getInstance()) != null){
            uid = settingsManager.getString("uid");
        }
        return uid;
    }

    /**
     * Milliseconds since the shared instance was built, taken from the wall clock, so a system
     * clock change shifts it. It is 0 if the start time was set to 0.
     */
    public static long timeSinceStart(){
        return strategyInfo.timeSinceStart();
    }
    
}
