/*
 * Static helpers that read device facts from Android system services, Build fields, StatFs and
 * files under /sys and /proc. Most of them catch their own exceptions and return 0, "", null or
 * false instead of throwing, so callers get a fallback value rather than a crash. The space
 * getters share getTotalSpace and getAvailableSpace, and the external-storage getters first check
 * isSdcardMounted.
 */
package com.iflytek.crashcollect.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.io.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DeviceInfoUtils {

    // 需要获取的提权命令路径
    private final static String[] SU_BIN_DIRS = {"/system/bin/", "/system/xbin/", "/system/sbin/",
            "/sbin/", "/vendor/bin/"};

    // 判断是否有root权限
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isDeviceRooted() {
        // The first directory that contains "su" decides the result; later directories are not
        // checked.
        boolean isRooted = false;
        try {
            for (final String suDir : SU_BIN_DIRS) {
                final File file = new File(suDir, "su");
                if (file.exists()) {
                    // API 9是Gingerbread
                    // 如果版本高于这个，需要判断文件是否可以执行。
                    isRooted = getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD ? file.canExecute()
                            : true;
                    break;// 找到就跳出整体循环
                }
            }
        } catch (Exception e) {
            Logger.warn("DeviceInfoUtils", "isRootSystem | error", e);
            // A failure while probing reports the device as not rooted.
            return false;
        }

        return isRooted;
    }

    public static String getDeviceModel() {
        StringBuilder sb = new StringBuilder();
        // The result has the form MODEL(BRAND), for example "ABC(xyz)".
        sb.append(Build.MODEL).append('(').append(Build.BRAND).append(')');
        return sb.toString();
    }

    public static long getAvailableMemory(Context context) {
        // ActivityManager.MemoryInfo gives a snapshot at the moment
        if (context == null) {
            // A null context, or any failure when querying ActivityManager, gives 0 bytes.
            return 0;
        }
        long memSize = 0;
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            memSize = mi.availMem;
        } catch (Exception e) {
        }
        return memSize;
    }

    public static String getDeviceImei(Context context) {
        if (context == null) {
            // A null context gives "", and an error is logged and leaves the result "".
            return "";
        }
        String imei = "";
        try {
            TelephonyManager tm = getTelephonyManager(context);
            if (null != tm) {
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getDeviceImei error", e);
        }
        return imei;
    }

    public static String getDeviceMac(Context context) {
        if (context == null) {
            // A null context gives null, while a failed lookup gives "" or whatever was read
            // before the exception.
            return null;
        }
        String mac = "";
        try {
            // The wlan0 sysfs file is read first, and WifiManager is asked only when that yields
            // nothing.
            mac = getMacAddressFromFile();
            if (TextUtils.isEmpty(mac)) {
                // 读取失败时通过 WifiManager 获取
                mac = getWifiMacAddress(context);
            }
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getDeviceImei error", e);
        }
        return mac;
    }

    private static String getWifiMacAddress(Context context) {
        // Failures here, such as a null service, surface as exceptions that getDeviceMac catches.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            return info.getMacAddress();
        }
        return null;
    }

    private static String getMacAddressFromFile() {
        return com.iflytek.crashcollect.util.io.FileUtils.readFile("/sys/class/net/wlan0/address");
    }

    /**
     * @return 失败返回null
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager result = null;
        try {
            result = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (NoSuchMethodError e) {
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * @return 字节数
     */
    private static long getTotalSpace(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        long result = 0;
        try {
            StatFs sf = new StatFs(path);
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            // The size in bytes is block count times block size; for example 1000 blocks of 4096
            // bytes gives 4,096,000. An empty path or a StatFs failure gives 0.
            result = blockCount * blockSize;
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getDeviceImei error", e);
        }

        return result;
    }

    /**
     * @return 字节数
     */
    public static long getSdcardTotalSpace() {
        // Unmounted external storage reports 0 without calling StatFs.
        if (!isSdcardMounted()) {
            return 0;
        }
        long result = 0;
        try {
            File file = Environment.getExternalStorageDirectory();
            String path = file.getAbsolutePath();
            result = getTotalSpace(path);
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getSdcardSpaceTotal error", e);
        }
        return result;
    }

    public static boolean isSdcardMounted() {
        boolean result = false;
        // Any Throwable here, including one from the state query, reports the storage as not
        // mounted.
        try {
            result = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error("DeviceInfoUtils", "hasExternalStorage error", e);
            }
        }
        return result;
    }

    /**
     * @return 字节数
     */
    public static long getInternalTotalSpace() {
        long result = 0;
        try {
            File file = Environment.getDataDirectory();
            String path = file.getAbsolutePath();
            result = getTotalSpace(path);
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getInneralSpaceTotal error", e);
        }
        return result;
    }

    /**
     * @return 字节数
     */
    private static long getAvailableSpace(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }

        long result = 0;
        try {
            StatFs sf = new StatFs(path);
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // Only the blocks available to the app are counted, so this can be less than the free
            // space getTotalSpace reports for the same path.
            result = availCount * blockSize;
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getAvailableSpaceInfo error", e);
        }
        return result;
    }

    /**
     * if sdcard does not exist ,it will return 0
     *
     * @return 字节数
     */
    public static long getSdcardAvailableSpace() {
        if (!isSdcardMounted()) {
            return 0;
        }
        long result = 0;
        try {
            File file = Environment.getExternalStorageDirectory();
            String path = file.getAbsolutePath();
            result = getAvailableSpace(path);
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getSdcardSpaceAvailable error", e);
        }

        return result;
    }

    /**
     * @return 字节数
     */
    public static long getInternalAvailableSpace() {

        long result = 0;
        try {
            File file = Environment.getDataDirectory();
            String path = file.getAbsolutePath();
            result = getAvailableSpace(path);
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getSdcardSpaceAvailable error", e);
        }
        return result;
    }

    /**
     * 获取系统版本
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }


    public static String getAppVersionName(Context context) {
        if (context == null) {
            // A null context gives "", but a failed package lookup gives null.
            return "";
        }
        String versionName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getVersionName error", e);
        }
        return versionName;
    }

    public static long getTotalRam() {

        String path = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        long totalRam = 0;
        BufferedReader br = null;
        try {
            // The reader uses a 2 KB buffer, and only the first line of /proc/meminfo, which holds
            // MemTotal, is read.
            br = new BufferedReader(new FileReader(path), 2 * 1024);
            if ((firstLine = br.readLine()) != null) {
                // For example, "MemTotal:    2048000 kB" splits into "2048000 kB", which becomes
                // "2048000" and then 2048000 × 1024 = 2,097,152,000 bytes.
                String totalRamText = firstLine.split(":\\s+", 2)[1] // Split
                        .toLowerCase().replace("kb", "").trim();
                totalRam = Long.parseLong(totalRamText) * 1024;
            }
        } catch (Throwable e) {
            Logger.error("DeviceInfoUtils", "getTotalRam error", e);
        } finally {
            // The reader is closed on every path, including failure to open, where it is still
            // null.
            IoUtils.closeQuietly(br);
        }

        return totalRam;
    }

    /**
     * 获取sdk版本
     */
    public static int getSdkVersion() {
        // isDeviceRooted uses this to decide whether the su file must be executable.
        return Build.VERSION.SDK_INT;
    }

}
