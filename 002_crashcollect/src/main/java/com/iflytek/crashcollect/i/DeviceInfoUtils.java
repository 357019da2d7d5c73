/*
 * Static helpers that read device facts for crash reports: OS and SDK version, model, memory,
 * identifiers, storage sizes, root status and app version. Most catch exceptions and return a
 * neutral value (0, "", null or false), so callers get a result even when a lookup fails. Storage
 * sizes come from StatFs block counts, total RAM from the first line of /proc/meminfo, and the MAC
 * address from the wlan0 sysfs file, with WifiManager as the fallback.
 */
package com.iflytek.crashcollect.i;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.iflytek.crashcollect.util.io.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * A set of utils method for spec info.
 *
 */
public class DeviceInfoUtils {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel() {
        StringBuilder sb = new StringBuilder();
        // Example: MODEL "X1" and BRAND "acme" give "X1(acme)".
        sb.append(Build.MODEL).append('(').append(Build.BRAND).append(')');
        return sb.toString();
    }

    public static long getAvailableMemory(Context context) {
        // Returns 0 for a null context or any failure; otherwise it returns ActivityManager's
        // availMem in bytes.
        if (context == null) {
            return 0;
        }
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.availMem;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Gets the device imei. */
    public static String getImei(Context context) {
        if (context == null) {
            return "";
        }

        String imei = "";

        try {
            TelephonyManager tm = getTelephonyManager(context);
            // Any exception, such as one thrown when phone-state permission is missing, is logged
            // and leaves "".
            if (tm != null) {
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getDeviceImei error", e);
        }

        return imei;
    }

    /** Gets the wlan mac address of the device. */
    public static String getDeviceMac(Context context) {
        // A null context gives null here, unlike the "" that getImei returns.
        if (context == null) {
            return null;
        }

        String mac = "";

        try {
            // The sysfs file is tried first, and WifiManager is asked only when that file yields
            // null or empty text.
            mac = readWlanMac();
            if (TextUtils.isEmpty(mac)) {
                mac = getWifiMacAddress(context);
            }
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getDeviceImei error", e);
        }

        return mac;
    }

    private static String getWifiMacAddress(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String mac = null;
        if (wifiInfo != null) {
            mac = wifiInfo.getMacAddress();
        }
        return mac;
    }

    /**
     * Read the mac address from wlan0
     */
    private static String readWlanMac() {
           
        final String MAC_FILE = "/sys/class/net/wlan0/address";
        return com.iflytek.crashcollect.util.io.FileUtils.readFile(MAC_FILE);
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        if (context == null) {
            return null;
        }

        TelephonyManager tm = null;

        try {
            tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

        } catch (Exception e) {
            // nothing to do
        } catch (NoSuchMethodError er) {
            tm = null;
        }

        return tm;
    }

    /** Returns the total bytes of the specified file system directory. */
    @SuppressWarnings("deprecation")
    private static long getTotalSpaceOf(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        long totalSize = 0;
        try {
            StatFs stat = new StatFs(filePath);
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            // Total size is block count times block size; for example, 1000 blocks of 4096 bytes
            // give 4096000. Both are longs, so the product is computed in long.
            totalSize = totalBlocks * blockSize;
        } catch (Exception e) {
            // nothing to do
            Logger.error("DeviceInfoUtils", "getDeviceImei error", e);
        }

        return totalSize;
    }

    /**
     * Returns the total bytes of the SD card file system directory.
     */
    public static long getSdcardTotalSpace() {
        // When external storage is not mounted, the method returns 0 without reading its path.
        if (!hasExternalStorage()) {
            return 0;
        }
        String filePath = "";
        long totalSize = 0;
        try {
            filePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            totalSize = getTotalSpaceOf(filePath);
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getSdcardSpaceTotal error", e);
        }

        return totalSize;
    }

    /**
     * Indicates whether the primary "external" storage media is available.
     */
    public static boolean hasExternalStorage() {
        boolean result = false;

        // Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
        try {
            // hasExternal
            result = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
        } catch (Throwable e) {
            // nothing
            if (Logger.isDebugEnabled()) {
                Logger.error("DeviceInfoUtils", "hasExternalStorage error", e);
            }
        }

        return result;
    }

    /** Returns the total bytes of the internal.file system directory. */
    public static long getInternalTotalSpace() {
        long totalSize = 0;
        try {
            // The data directory is the internal partition that holds app data.
            String filePath = Environment.getDataDirectory().getAbsolutePath();
            totalSize = getTotalSpaceOf(filePath);
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getInneralSpaceTotal error", e);
        }

        return totalSize;
    }

    /** Returns the available bytes of the specified file system directory. */
    @SuppressWarnings("deprecation")
    private static long getAvailableSpaceOf(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        long availableSize = 0;
        try {
            StatFs stat = new StatFs(filePath);
            long blockSize = stat.getBlockSize();
            // Available blocks are those usable by apps, which can be fewer than the free blocks.
            long availableBlocks = stat.getAvailableBlocks();
            availableSize = availableBlocks * blockSize;
        } catch (Exception e) {
            // nthing
            Logger.error("DeviceInfoUtils", "getAvailableSpaceInfo error", e);
        }

        return availableSize;
    }

    /**
     * Returns the available bytes of from the SD card file system source.
     */
    public static long getSdcardAvailableSpace() {
        if (!hasExternalStorage()) {
            return 0;
        }
        String filePath = "";
        long availableSize = 0;
        try {
            filePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            availableSize = getAvailableSpaceOf(filePath);
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getSdcardSpaceAvailable error", e);
        }

        return availableSize;
    }

    /**
     * Returns the available bytes from the internal file system source.
     */
    public static long getInternalAvailableSpace() {
        long availableSize = 0;
        try {
            String filePath = Environment.getDataDirectory().getAbsolutePath();
            availableSize = getAvailableSpaceOf(filePath);
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getSdcardSpaceAvailable error", e);
        }

        return availableSize;
    }

    /**
     * The directories are searched in this order for a file named su.
     */
    private static final String[] SU_PATHS = { "/system/bin/", "/system/xbin/",
            "/system/sbin/", "/sbin/", "/vendor/bin/" };

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isRooted() {
        boolean isRooted = false;
        try {
            for (String path : SU_PATHS) {
                File f = new File(path, "su");
                // Only the first su found is judged. On API 9 and later it counts only if it is
                // executable, so a non-executable first match gives false even when a later
                // directory holds one.
                if (f.exists()) {
                    isRooted = true;
                    // for Android 2.3 or above
                    if (getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD) {
                        isRooted = f.canExecute();
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.warn("DeviceInfoUtils", "isRootSystem | error", ex);
            isRooted = false;
        }

        return isRooted;
    }

    @SuppressWarnings("deprecation")
    public static long getTotalRam() {
        // The first line of this file is expected to be the MemTotal entry, in kB.
        String path = "/proc/meminfo";
        String firstLine = null;
        long totalRam = 0;
        BufferedReader br = null;
        try {
            FileReader fileReader = new FileReader(path);
            br = new BufferedReader(fileReader, 2048);
            firstLine = br.readLine();
            if (firstLine != null) {
                // Example: "MemTotal:        3873420 kB" splits after the colon and its spaces
                // into "3873420 kB", loses "kb" after lowercasing, and times 1024 gives 3966382080
                // bytes. Any parse failure is caught and leaves 0.
                totalRam = Long.parseLong(firstLine.split(":\\s+", 2)[1]
                        .toLowerCase().replace("kb", "").trim()) * 1024;
            }
        } catch (Throwable e) {
            Logger.error("DeviceInfoUtils", "getTotalRam error", e);
        } finally {
            IoUtils.closeQuietly(br);
        }
        return totalRam;
    }

    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        String versionName = null;
        try {
            // A failed package lookup leaves null, while a null context gives "".
            versionName = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            0).versionName;
        } catch (Exception e) {
            Logger.error("DeviceInfoUtils", "getVersionName error", e);
        }

        return versionName;
    }
}
