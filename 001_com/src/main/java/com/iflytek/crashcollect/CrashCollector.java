/*
 * Static entry point for crash collection: init checks the context and app id, stores the id in
 * UserStrategy and the settings store, then creates and starts the single shared CrashHandler;
 * stop releases it so init can run again. Most setters just forward to UserStrategy, but the ANR,
 * native and Java monitor switches are ignored once the handler exists, so they must be called
 * before init, while postCatchedException and triggerUpload do nothing until it exists. The app id
 * and server URL are persisted through saveSetting.
 */
package com.iflytek.crashcollect;

import android.content.Context;

import com.iflytek.crashcollect.stats.EventTracker;
import com.iflytek.crashcollect.collectcontrol.CrashHandler;
import com.iflytek.crashcollect.crashupload.CrashUpLoadRequest;
import com.iflytek.crashcollect.crashupload.config.UploadServerConfig;
import com.iflytek.crashcollect.settings.SettingsManager;
import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;

/**
 * 接口类。一般开发者使用本类中的api完成崩溃采集功能。
 * */
public class CrashCollector {
	/**
	 * The one live handler; null before init and after stop, and the field every init-order check
	 * tests.
	 */
	private static CrashHandler crashHandler = null;
	

	/**
	 * Same as the three-argument init with no custom upload request.
	 */
	public static synchronized void init(Context context, String appId) {
		init(context, appId, null);
	}

	/**
	 * Stops the handler and clears the field; a second stop only logs.
	 */
	public static synchronized void stop() {
		if (crashHandler == null) {
			Logger.debug("CrashCollector", "stop | crashHandler is null, return;");
			return;
		}
		crashHandler.stop();
		crashHandler = null;
	}

	/**
	 * A null context or empty app id, or a handler already created, leaves everything unchanged,
	 * so repeated init calls keep the first app id and upload request.
	 */
	public static synchronized void init(Context context, String appId, CrashUpLoadRequest uploadRequest) {
		if (context == null || StringUtil.isEmpty(appId)) {
			Logger.debug("CrashCollector", "init | context or appid is null");
			return;
		}
		if (crashHandler != null) {
			Logger.debug("CrashCollector", "init | crashHandler has created!");
			return;
		}
		UserStrategy.setAppId(appId);
		saveSetting(context, "app_id", appId);
		crashHandler = new CrashHandler(context);
		crashHandler.init(uploadRequest);
	}

	public static void log(String log) {
	}

	/**
	 *
	 * <p>业务方渠道号设置</p>
	 */
	public static void setChannelId(String channel) {
		// The channel goes both to the strategy and to event tracking.
		UserStrategy.setChannelId(channel);
		EventTracker.setChannelId(channel);
	}

	/**
	 * Also turns the shared Logger's debug output on or off.
	 */
	public static void setDebugable(boolean isDebugable) {
		UserStrategy.setDebugable(isDebugable);
		Logger.setDebugEnabled(isDebugable);
	}

	/**
	 * 设置上传的用户数据
	 *
	 * @see com.iflytek.crashcollect.userstrategy.UserStrategy
	 */
	public static void putUserData(Context context, String key, String value) {
		UserStrategy.putUserData(context, key, value);
	}

	/**
	 * Before init the uid is kept in UserStrategy; afterwards it goes to the handler. An empty uid
	 * is ignored.
	 */
	public static void setUid(String uid) {
		if (StringUtil.isEmpty(uid)) {
			Logger.debug("CrashCollector", "setUid | uid is null");
			return;
		}
		if (crashHandler == null) {
			UserStrategy.setUid(uid);
		} else {
			crashHandler.setUid(uid);
		}
	}

	/**
	 * 此方法调用应在初始化方法CrashCollector.init( ... )之后调用
	 *
	 * 业务方异常收集
	 */
	public static void postCatchedException(Throwable e) {
		if (crashHandler != null) {
			crashHandler.postCatchedException(e);
		}
	}

	/**
	 * Takes effect only before init; after it, the call only logs a warning.
	 */
	public static void setEnableAnrCrashMonitor(boolean isEnableAnrCrashMonitor) {

		if (crashHandler != null) {
			Logger.warn("CrashCollector", "setEnableAnrCrashMonitor | crash handler had inited!Please set before init!!");
			return;
		}
		UserStrategy.setEnableAnrCrashMonitor(isEnableAnrCrashMonitor);
	}

	public static void setEnableNativeCrashMonitor(boolean isEnableNativeCrashMonitor) {
		if (crashHandler != null) {
			Logger.warn("CrashCollector", "setEnableNativeCrashMonitor | crash handler had inited! Please set before init!!");
			return;
		}
		UserStrategy.setEnableNativeCrashMonitor(isEnableNativeCrashMonitor);
	}

	public static void setEnableJavaCrashMonitor(boolean isEnableJavaCrashMonitor) {
		if (crashHandler != null) {
			Logger.warn("CrashCollector", "setEnableNativeCrashMonitor | crash handler had inited! Please set before init!!");
			return;
		}

		UserStrategy.setEnableJavaCrashMonitor(isEnableJavaCrashMonitor);
	}

	public static void addCrashSetup(String tag, String ksName, String ksValue) {
		UserStrategy.addCrashSetup(tag, ksName, ksValue);
	}
	/**
	 * The stack text is stored as an operation log entry of the given type.
	 */
	public static void addCallStack(String type, String stackTrace) {
		UserStrategy.addOpLog(type, stackTrace);
	}

	public static void setUploadOnlyWifi(boolean isUploadOnlyWifi) {
		UserStrategy.setUploadOnlyWifi(isUploadOnlyWifi);
	}

	public static void setAppReportDelay(int appReportDelay) {
		UserStrategy.setAppReportDelay(appReportDelay);
	}

	public static void setMaxTimesByWifi(int maxTimesByWifi) {
		UserStrategy.setMaxTimesByWifi(maxTimesByWifi);
	}

	public static void setMaxDatasByWifi(int maxDatasByWifi) {
		UserStrategy.setMaxDatasByWifi(maxDatasByWifi);
	}

	public static void setMaxTrafficsByWifi(int maxTrafficsByWifi) {
		UserStrategy.setMaxTrafficsByWifi(maxTrafficsByWifi);
	}

	public static void setMaxTimesByMobile(int maxTimesByMobile) {
		UserStrategy.setMaxTimesByMobile(maxTimesByMobile);
	}

	public static void setMaxDatasByMobile(int maxDatasByMobile) {
		UserStrategy.setMaxDatasByMobile(maxDatasByMobile);
	}

	public static void setMaxTrafficsByMobile(int maxTrafficsByMobile) {
		UserStrategy.setMaxTrafficsByMobile(maxTrafficsByMobile);
	}

	public static void setWorkDir(String workDir) {
		UserStrategy.setWorkDir(workDir);
	}

	public static void setUploadTypeByMobile(int uploadTypeByMobile) {
		UserStrategy.setUploadTypeByMobile(uploadTypeByMobile);
	}

	public static void setUploadTypeByWifi(int uploadTypeByWifi) {
		UserStrategy.setUploadTypeByWifi(uploadTypeByWifi);
	}

	/**
	 * Without a live handler the request is dropped with a warning.
	 */
	public static void triggerUpload() {
		if (crashHandler == null) {
			Logger.warn("CrashCollector", "setEnableNativeCrashMonitor | crash handler had inited! Please set before init!!");
			return;
		}
		crashHandler.triggerUpload();
	}

	public static void setUsedApp(String usedApp) {
		UserStrategy.setUsedApp(usedApp);
	}

	public static void setAppVersion(String appVersion) {
		UserStrategy.setAppVersion(appVersion);
	}

	public static void setAppPackageName(String appPackageName) {
		UserStrategy.setAppPackageName(appPackageName);
	}

	public static void setEnableUpload(boolean isEnableUpload) {
		UserStrategy.setEnableUpload(isEnableUpload);
	}

	/**
	 * 设置服务器地址并保存到配置中
	 *
	 * @param serverUrl
	 */
	public synchronized static void setServerUrl(Context context, String serverUrl) {
		if (StringUtil.isEmpty(serverUrl)) {
			Logger.debug("CrashCollector", "setServerUrl | serverUrl is null");
			return;
		}
		// The URL is applied to the upload config right away and also persisted under server_url.
		UploadServerConfig.setServerUrl(serverUrl);
		saveSetting(context, "server_url", serverUrl);
	}

	/**
	 * Creates the SettingsManager singleton on first use and writes only when the stored value is
	 * empty or differs, so an unchanged value is not rewritten; a null context or empty key skips
	 * saving.
	 */
	private static void saveSetting(Context context, String key, String value) {
		if (context == null || StringUtil.isEmpty(key)) {
			return;
		}
		SettingsManager settingsManager = SettingsManager.getInstance();
		if (settingsManager == null) {
			SettingsManager.initialize(context);
			settingsManager = SettingsManager.getInstance();
		}
		String cacheVal = settingsManager.getString(key);
		if (StringUtil.isEmpty(cacheVal) || !StringUtil.equals(cacheVal, value)) {
			settingsManager.putString(key, value);
		}
		Logger.debug("CrashCollector", "setSetting | " + key + " : " + value);
	}

	@Override
	public void finalize() {
	}

}
