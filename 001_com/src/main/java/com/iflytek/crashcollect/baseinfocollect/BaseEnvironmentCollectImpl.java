/*
 * Gathers Android device, app and runtime facts and copies them into crash records and heartbeat
 * records. The constructor takes a one-time snapshot of the fixed values into fields: device
 * identity, totals, package, app version and process name. fillBasicCrashInfo and makeHeartbeat
 * read that snapshot, then overlay values from UserStrategy's current strategy info when it
 * exists. Values that change over time (free space, free memory, thread dump, logcat, network
 * type) are queried fresh on each fillBasicCrashInfo call.
 */
package com.iflytek.crashcollect.baseinfocollect;

import android.content.Context;

import com.iflytek.crashcollect.XLog;
import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.util.DeviceInfoUtils;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.EnvironmentInfo;
import com.iflytek.crashcollect.i.DynamicInfoUtils;
import com.iflytek.crashcollect.util.date.DateFormatter;
import com.iflytek.crashcollect.i.d.ProcessUtil;
import com.iflytek.crashcollect.i.f.StringUtil;
import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.userstrategy.UserStrategyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseEnvironmentCollectImpl implements BaseEnvironmentCollect {

  /**
   * Snapshot built once by initDeviceInfo during construction. fillDeviceInfo and makeHeartbeat
   * read it without a null check, so it must be set before either of them runs.
   */
  private DeviceInfo deviceInfo = null;
  private String appVersion = null;
  private String packageName = null;
  private Context mContext = null;
  /**
   * Set in initDeviceInfo and used only as the prefix of the crash thread name in
   * fillBasicCrashInfo.
   */
  private String processName = null;

  public BaseEnvironmentCollectImpl(Context context) {
    mContext = context;
    // Runs before anything else, so deviceInfo and processName are ready by the time any other
    // method can be called on this object.
    initDeviceInfo(mContext);
    packageName = mContext.getPackageName();
    appVersion = DeviceInfoUtils.getAppVersionName(context);
  }

  /**
   * Reads the hardware and OS values once. Only totals are kept here, while available space and
   * memory are read again for each crash.
   */
  private void initDeviceInfo(Context context) {
    int deviceApiLevel = DeviceInfoUtils.getSdkVersion();
    long deviceMemoryTotal = DeviceInfoUtils.getTotalRam();
    String deviceName = DeviceInfoUtils.getDeviceModel();
    boolean deviceRooted = DeviceInfoUtils.isDeviceRooted();
    String deviceSystemVersion = DeviceInfoUtils.getOsVersion();
    long inneralSpaceTotal = DeviceInfoUtils.getInternalTotalSpace();
    long sdcardSpaceTotal = DeviceInfoUtils.getSdcardTotalSpace();
    String deviceImei = DeviceInfoUtils.getDeviceImei(context);
    String deviceMac = DeviceInfoUtils.getDeviceMac(context);
    deviceInfo =
        new DeviceInfo(deviceImei, deviceMac, deviceApiLevel, deviceMemoryTotal, deviceName,
            deviceRooted, deviceSystemVersion, inneralSpaceTotal, sdcardSpaceTotal);
    processName = ProcessUtil.getCurrentProcessName(context);
  }

  private void fillDeviceInfo(CrashInfo info) {
    info.setDeviceApiLevel(deviceInfo.getDeviceApiLevel());
    info.setDeviceImei(deviceInfo.getDeviceImei());
    info.setDeviceMac(deviceInfo.getDeviceMac());
    info.setDeviceMemoryTotal(deviceInfo.getDeviceMemoryTotal());
    info.setDeviceName(deviceInfo.getDeviceName());
    info.setDeviceRooted(deviceInfo.isDeviceRooted());
    info.setDeviceSystemVersion(deviceInfo.getDeviceSystemVersion());
    info.setInneralSpaceTotal(deviceInfo.getInneralSpaceTotal());
    info.setSdcardSpaceTotal(deviceInfo.getSdcardSpaceTotal());
  }

  /**
   * Joins the operation logs that UserStrategy returns for this crash stack, putting "!@#" after
   * each one. For example, ["a", "b"] gives "a!@#b!@#", with a trailing separator. Returns null
   * for a null info and an empty string when there are no logs.
   */
  private String buildOpLogs(CrashInfo info) {
    if (info == null) {
      return null;
    }
    List<String> opLogs = UserStrategy.getOpLogByLog(info.getCrashStack());
    String ret = "";
    if (opLogs != null && !opLogs.isEmpty()) {
      StringBuffer sb = new StringBuffer();
      for (String log : opLogs) {
        sb.append(log).append("!@#");
      }

      ret = sb.toString();
    }

    return ret;
  }

  /**
   * Uses the same scheme as buildOpLogs but for key/value pairs: a map {k=v} becomes "k:v!@#".
   * Entry order follows the returned map's iteration order.
   */
  private String buildCrashSetups(CrashInfo info) {
    if (info == null) {
      return null;
    }
    Map<String, String> setup = UserStrategy.getCrashSetupByLog(info.getCrashStack());
    String ret = "";
    if (setup != null && !setup.isEmpty()) {
      StringBuffer sb = new StringBuffer();
      for (Map.Entry<String, String> entry : setup.entrySet()) {
        sb.append(entry.getKey()).append(":").append(entry.getValue()).append("!@#");
      }
      ret = sb.toString();
    }
    return ret;
  }

  @Override
  public ArrayList<ThreadInfo> getCurrentThreadInfos() {
    return DynamicInfoUtils.getAllThreadsInfo();
  }

  @Override
  public String getLogcatLog() {
    return DynamicInfoUtils.getLogcat(100000);
  }

  @Override
  public long getSpaceAvailable(int type) {
    long space = 0L;

    if (type == 1) {
      space = DeviceInfoUtils.getInternalAvailableSpace();
    } else if (type == 2) {
      space = DeviceInfoUtils.getSdcardAvailableSpace();
    }

    return space;
  }

  @Override
  public long getMemoryAvailable() {
    return DeviceInfoUtils.getAvailableMemory(mContext);
  }

  /**
   * Fills a crash record in this order: time and device snapshot, package and version, strategy
   * fields, custom log, current free space and memory, threads, logcat, operation logs and setups,
   * network type, and finally the thread name prefix.
   */
  @Override
  public void fillBasicCrashInfo(CrashInfo info) {
    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo");
    // 基础信息
    info.setCrashTime(currentTime());
    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | setCrashTime");
    // 设备信息
    fillDeviceInfo(info);
    // 程序信息
    info.setPackagename(packageName);
    info.setSdkVersion("1.0.30");
    info.setAppVersion(appVersion);
    // Without strategy info, app id, uid, channel, custom data, used app and time since start are
    // all left unset on the record.
    UserStrategyInfo userStrategyInfo = UserStrategy.getUserStrategyInfo();
    if (userStrategyInfo != null) {
      info.setAppId(userStrategyInfo.getAppId());
      String uid = UserStrategy.getUid();
      Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | uid = " + uid);
      info.setUid(uid);
      info.setChannel(userStrategyInfo.getChannelId());
      info.setCustomerdata(userStrategyInfo.getCustomParms());
      
      // Strategy values override the package-derived version and name only when non-empty, so an
      // empty configured value keeps what was read from the context.
      if (StringUtil.isNotEmpty(userStrategyInfo.getAppVersion())) {
        info.setAppVersion(userStrategyInfo.getAppVersion());
      }
      if (StringUtil.isNotEmpty(userStrategyInfo.getAppPackageName())) {
        info.setPackagename(userStrategyInfo.getAppPackageName());
      }
      
      String usedApp = userStrategyInfo.getUsedApp();
      if (StringUtil.isNotEmpty(usedApp)) {
        info.setUsedApp(usedApp);
      }
      info.setMillisSinceStart(userStrategyInfo.timeSinceStart());
    }
    // 自定义信息
    info.setCustomLog(XLog.getCurrentCustomLog());
    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | customLog");

    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | crashType != nativeCrash");
    // 可用空间信息
    info.setInneralSpaceAvailable(DeviceInfoUtils.getInternalAvailableSpace());
    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | getInneralSpaceAvailable");
    info.setSdcardSpaceAvailable(DeviceInfoUtils.getSdcardAvailableSpace());
    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | setSdcardSpaceAvailable");
    info.setMemoryAvailable(DeviceInfoUtils.getAvailableMemory(mContext));
    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | getMemoryAvailable");
    // 日志信息
    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | collect full data");
    // 线程信息
    if (info.getThreadsInfos() == null) {
      // The thread dump is taken only when the caller has not already supplied one. This keeps
      // threads captured at crash time instead of replacing them with the threads running now.
      info.setThreadsInfos(DynamicInfoUtils.getAllThreadsInfo());
    }
    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | getCurrentThreadsInfo");
    // 系统日志
    info.setSystemLogCat(DynamicInfoUtils.getLogcat(100000));
    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | getSystemLogCat");
    // Both builders read only the crash stack, which this method never sets, so the caller must
    // have put it on the record beforehand.
    info.setOpLogs(buildOpLogs(info));
    info.setCrashSetups(buildCrashSetups(info));

    String apn = EnvironmentInfo.getInstance(mContext).getNetworkType();
    info.setApn(apn);
    Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | apn = " + apn);

    // Prefixes the process name. For example, process "com.app:push" and thread "main" give
    // "com.app:push#main". Calling this method twice on one record would add the prefix twice.
    info.setCrashThreadName(processName + "#" + info.getCrashThreadName());
  }

  /**
   * Formats the current wall-clock time as date plus hours, minutes, seconds and milliseconds;
   * used for both crash and heartbeat timestamps.
   */
  private static String currentTime() {
    return DateFormatter.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS");
  }

  @Override
  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  @Override
  public String getTraceMessage() {
    return "";
  }

  @Override
  public String getPackageName() {
    // Reads the package name from the context on each call rather than returning the cached
    // packageName field.
    if (mContext == null) {
      return null;
    } else {
      return mContext.getPackageName();
    }
  }

  /**
   * Builds a lighter record than fillBasicCrashInfo. It includes device identity and OS fields
   * from the snapshot, plus package, SDK and app version with the same non-empty strategy
   * overrides, and app id, uid and channel. It has no storage, memory, logs, custom data or
   * used-app fields.
   */
  @Override
  public HeartbeatInfo makeHeartbeat() {
    HeartbeatInfo heartbeatInfo = new HeartbeatInfo();
    heartbeatInfo.setCurrenttime(currentTime());
    heartbeatInfo.setDeviceImei(deviceInfo.getDeviceImei());
    heartbeatInfo.setDeviceMac(deviceInfo.getDeviceMac());
    heartbeatInfo.setDeviceApiLevel(deviceInfo.getDeviceApiLevel());
    heartbeatInfo.setDeviceName(deviceInfo.getDeviceName());
    heartbeatInfo.setDeviceSystemVersion(deviceInfo.getDeviceSystemVersion());
    heartbeatInfo.setPackagename(packageName);
    heartbeatInfo.setSdkVersion("1.0.30");
    heartbeatInfo.setAppVersion(appVersion);
    UserStrategyInfo userStrategyInfo = UserStrategy.getUserStrategyInfo();
    if (userStrategyInfo != null) {
      heartbeatInfo.setAppId(userStrategyInfo.getAppId());
      String uid = UserStrategy.getUid();
      Logger.info("BaseEnvironmentCollectImpl", "fillBasicCrashInfo | uid = " + uid);
      heartbeatInfo.setUid(uid);
      heartbeatInfo.setChannel(userStrategyInfo.getChannelId());
      if (StringUtil.isNotEmpty(userStrategyInfo.getAppVersion())) {
        heartbeatInfo.setAppVersion(userStrategyInfo.getAppVersion());
      }
      if (StringUtil.isNotEmpty(userStrategyInfo.getAppPackageName())) {
        heartbeatInfo.setPackagename(userStrategyInfo.getAppPackageName());
      }
    }

    return heartbeatInfo;
  }
}
