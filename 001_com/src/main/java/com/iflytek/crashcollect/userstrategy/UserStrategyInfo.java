package com.iflytek.crashcollect.userstrategy;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.crashcollect.utils.text.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Mutable holder of crash-collection settings. Its maps are created lazily on first write and no
 * method synchronizes, so concurrent writers need outside locking.
 */
public class UserStrategyInfo {

    private long startTimeMs;

    /**
     * Single time source for the start stamp and timeSinceStart, so both read the same wall clock.
     */
    private long nowMillis() {
        return System.currentTimeMillis();
    }
	// 默认的处理Crash日志的延迟上传时间
	private final int defaultReportDelay = 20000;

	// 每个关键词保留的操作日志数量上限
	private final int maxOpLogCount = 100;
	
    // app ID
    private String appId;

    // 渠道ID
    private String channelId;

    // 用户ID
    private String uid;

    // 自定义日志大小
    private int customLogSize;

    // 用户自定义信息
    private Map<String, String> customParms;
   
	// 是否捕获C crash异常
	private boolean enableNativeCrashMonitor = true;
	
	// 是否捕获anr crash异常
	private boolean enableAnrCrashMonitor = true;
	
	// 是否捕获Java crash异常
	private boolean enableJavaCrashMonitor = true;

    // 是否处于Debug模式
    private boolean debugable;
     
    // crash 日志关键词到键值信息的映射
	private HashMap<String, HashMap<String, String>> crashSetups;

	// 用户操作日志，按 crash 关键词分组
	private HashMap<String, LinkedList<String>> opLogs;

    // 是否在wifi下才上传
    private boolean uploadOnlyWifi = false;

    // 数据上传延迟，默认20秒
    private int appReportDelay = defaultReportDelay;
    
    // 数据上传机制按调用次数上传的限定标准（默认100）
    private int maxTimesByWifi = 100;
    
    // 数据上传机制按缓存文件个数上传的限定标准（默认100）
    private int maxDatasByWifi = 100;
    
    // 数据上传机制按流量上传的限定标准
    private int maxTrafficsByWifi = 100 * 1024 * 1024;
    
    // 数据上传机制按调用次数上传的限定标准（默认100）
    private int maxTimesByMobile = 100;
    
    // 数据上传机制按缓存文件个数上传的限定标准
    private int maxDatasByMobile = 100;

    // 数据上传机制按流量上传的限定标准
    private int maxTrafficsByMobile = 1 * 1024 * 1024;

    // 生成的Crash日志的保存路径
    private String workDir;
    
    // 非Wi-Fi联网任务处理方式
    private int uploadTypeByMobile = 0;
    
    // Wi-Fi联网任务处理方式
    private int uploadTypeByWifi = 1;
    
    //使用此组件的APP
    private String usedApp;

    //使用此组件的APP版本信息
    private String appVersion;

    //APP包名
    private String appPackageName;


    // 是否启动上传数据
    private boolean enableUpload = true;

    
    public UserStrategyInfo()
    {
        // 记录启动时间
        this.startTimeMs = nowMillis();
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
	
	/**
	 * Package-private, like setUid and setCustomLogSize, so outside this package these values
	 * change only through UserStrategy.
	 */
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

	public void setEnableAnrCrashMonitor(boolean enableAnrCrashMonitor) {
		this.enableAnrCrashMonitor = enableAnrCrashMonitor;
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

	/**
	 * context is unused. The map is created on first use; if one was set by setCustomParms,
	 * entries go into that same map.
	 */
	public void putUserData(Context context, String key, String value)  {
        if(customParms == null)
        {
            customParms = new HashMap<String, String>();
        }
        customParms.put(key, value);
    }
    
    public void removeUserData(Context context, String key)
    {
        // Nothing to remove before any data was put.
        if(customParms == null)
            return;
        customParms.remove(key);
    }


	public void addCrashSetup(String log, String name, String value) {
    	// An empty keyword would match every crash log through contains(), so it is rejected here.
    	if (log == null || StringUtils.isEmpty(log))
			return ;

		if (name == null || value == null)
			return;

		// The outer map is created on the first valid entry, and readers treat a null map as
		// having no matches.
		if (crashSetups == null)
			crashSetups = new HashMap<String, HashMap<String, String>>();

    	HashMap<String, String> subMap = crashSetups.get(log);

    	if (subMap == null) {
    		subMap = new HashMap<String, String>();
    		crashSetups.put(log, subMap);
    	}

    	// A repeated name under the same keyword replaces the earlier value.
    	subMap.put(name, value);
	}

	/**
	 * key is the crash keyword and op is the log text. Both must be non-empty or the call is
	 * dropped.
	 */
	public void addOpLog(String key, String op) {
		if (op == null || StringUtils.isEmpty(op))
			return;
		if(key==null || StringUtils.isEmpty(key))
			return;
		if (opLogs == null)
			opLogs = new HashMap<String, LinkedList<String>>();
        LinkedList<String> list=opLogs.get(key);
		if(list==null) {
			list = new LinkedList<String>();
			opLogs.put(key,list);
		}
		int maxCount = maxOpLogCount;
		// The oldest entry, at the head, is dropped before the append, so the list stays in
		// insertion order and stops growing near maxOpLogCount.
		if (list.size() > maxCount)
			list.remove(0);

		list.add(op);
	}

    /**
     *
     * @param log crash 日志
     * @return 如果有 与此crash相关的操作日志，会返回；否则返回null
     */
	public List<String> getOpLogByLog(String log) {
		if (StringUtils.isEmpty(log))
			return null;
		if(opLogs!=null && !opLogs.isEmpty()){
			// The first keyword found as a substring of log wins. HashMap iteration order is
			// unspecified, so with overlapping keywords the chosen list can vary. A keyword "Null"
			// matches any log containing "NullPointerException".
			for (Map.Entry<String, LinkedList<String>> entry : opLogs.entrySet()) {
				String keyword = entry.getKey();
				if(keyword!=null && !TextUtils.isEmpty(keyword) && log.contains(keyword)){
					LinkedList<String> list=entry.getValue();
					// The stored list is returned, not a copy, so changes by the caller affect
					// later lookups and the size check.
					return list;
				}
			}
		}
        return null;
	}

    public Map<String, String> getCrashSetupByLog(String log) {
		if (StringUtils.isEmpty(log))
			return null;
		if(crashSetups!=null && !crashSetups.isEmpty()) {
			for (Map.Entry<String, HashMap<String, String>> entry : crashSetups.entrySet()) {
				String keyword = entry.getKey();
				// Same substring rule and unordered choice as getOpLogByLog, and the stored map is
				// returned.
				if(keyword!=null && !TextUtils.isEmpty(keyword) && log.contains(keyword)){
					HashMap<String, String> value=entry.getValue();
					return value;
				}
			}
		}
		return null;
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
		// Zero or negative delays are ignored, so the previous value (20000 ms by default) stays.
		if (appReportDelay <= 0)
			return;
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

	public long getStartTimeMs() {
		return startTimeMs;
	}

	/**
	 * Setting 0 makes timeSinceStart() return 0.
	 */
	public void setStartTimeMs(long startTimeMs) {
		this.startTimeMs = startTimeMs;
	}

    public long timeSinceStart(){
        // This is the difference of two wall-clock readings: start 1,000 and now 21,000 gives
        // 20,000 ms. A clock set back can make it negative.
        return startTimeMs == 0 ? 0 : nowMillis() - startTimeMs;
    }
}
