/*
 * Holds static logging settings: a log file path under external storage, a level, file and console
 * flags, and a master switch that is read through isEnabled.
 */
package com.iflytek.aipsdk.common;

import android.os.Environment;

/**
 * Log配置类
 */
public class LogConfig {
    public static final String logFilePath = Environment
            .getExternalStorageDirectory().getPath() + "/msc/msc.log";

    /**
     * 判断日志开关状态
     * @return 当前日志总开关的状态
     */
    public static boolean isEnabled() {
        // The switch starts as true and nothing here changes it; SdkConfig.hasGpsPermission
        // returns false while it is off.
        return enabled;
    }

    /**
     * 日志等级
     */
    private static LogLevel logLevel = LogLevel.none;
    /**
     * 日志文件路径
     */
    private static String defaultLogFile = logFilePath;
    /**
     * 是否开启日志文件写入
     */
    private static boolean fileEnabled = true;
    /**
     * 是否开启控制台输出
     */
    private static boolean consoleEnabled = false;
    /**
     * 日志总开关
     */
    private static boolean enabled = true;
}
