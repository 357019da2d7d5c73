/*
 * A lazily built singleton holding device and network details for crash reports. The first
 * getInstance call keeps the given Context, looks up TelephonyManager and builds a fixed base-info
 * string from Build fields, the Android release and the screen size. Later calls reuse that
 * instance whatever context they pass. getNetworkType reports WIFI when the detector returns code
 * 1 and the APN type from ApnManager otherwise. getCurrentInstance returns null until getInstance
 * has run once.
 */
package com.iflytek.crashcollect.i;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.iflytek.crashcollect.i.f.StringUtil;
import com.iflytek.crashcollect.i.g.ApnManager;
import com.iflytek.crashcollect.i.g.ApnType;
import com.iflytek.crashcollect.i.g.NetworkDetector;
import com.iflytek.crashcollect.i.g.SimInfoManager;

import java.lang.reflect.Field;

public class EnvironmentInfo {
    private final String TAG = "Environment";

    // telephony
    private TelephonyManager telephonyManager;

    private Context context;

    // about apn
    private ApnManager apnManager;

    private String info;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile EnvironmentInfo instance;

    private EnvironmentInfo(Context context) {
        // The Context is stored as given, not as its application context, and this instance keeps
        // it for as long as it lives.
        this.context = context;

        // telephony
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        initDeviceInfo();
    }

    public static EnvironmentInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (EnvironmentInfo.class) {
                if (instance == null) {
                    instance = new EnvironmentInfo(context);
                }
            }
        }
        return instance;
    }

    public static EnvironmentInfo getCurrentInstance() {
        return instance;
    }

    /**
     * get sim info
     * 
     * @return
     */
    public String getSubscriberId() {
        String imsi = "";
        try {
            // Any exception, such as one thrown when phone-state permission is missing, is logged
            // and leaves "".
            imsi = StringUtil.trimToEmpty(telephonyManager.getSubscriberId());
        } catch (Exception ex) {
            Logger.warn(TAG, "", ex);
        }
        return imsi;
    }

    /**
     * get device ID
     * 
     * @return
     */
    public String getDeviceId() {
        String dId = "";
        try {
            dId = StringUtil.trimToEmpty(telephonyManager.getDeviceId());
        } catch (Exception ex) {
            Logger.warn(TAG, "", ex);
        }
        return dId;
    }
    
    private void initDeviceInfo() {
        apnManager = new ApnManager(context,
                new SimInfoManager(context));

        String version = Build.VERSION.RELEASE;

        StringBuffer sb = new StringBuffer();
        // Produces MANUFACTURER|MODEL|PRODUCT|ANDROID<release>|width*height, then |HARDWARE when
        // added below. Each Build part is "" if its field cannot be read.
        sb.append(getBuildProperty("MANUFACTURER"));
        sb.append('|');
        sb.append(getBuildProperty("MODEL"));
        sb.append('|');
        sb.append(getBuildProperty("PRODUCT"));
        sb.append('|');
        sb.append("ANDROID" + version);
        sb.append('|');
        sb.append(getScreenResolution(context));
        // HARDWARE is appended only on API 8 and later, where Build has that field.
        if (Build.VERSION.SDK_INT > 7) {
            sb.append('|' + getBuildProperty("HARDWARE"));
        }

        this.info = sb.toString();

    }

    public synchronized String getNetworkType() {
        // detect wifi connectivity
        NetworkDetector networkDetector = new NetworkDetector(context);
        // A new detector is made on every call, and only code 1 is taken as Wi-Fi. The method is
        // synchronized, so concurrent callers take turns.
        int typeCode = networkDetector.getNetworkTypeCode();
        if (typeCode == 1) {
            return ApnType.WIFI.name();
        }

        return apnManager.getApnType().name();
    }

    private String getBuildProperty(String name) {
        try {
            Field field = android.os.Build.class.getField(name);
            // Build fields are static, so the instance passed to field.get is ignored.
            Build build = new Build();
            if (null == field) {
                return "";
            }
            // A null field value throws at toString, is caught, and gives "".
            return field.get(build).toString();
        } catch (Exception ex) {
            return "";
        }
    }

    private String getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) this.context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();

        Display display = wm.getDefaultDisplay();

        display.getMetrics(metrics);
        int width;
        int height;
        // Width and height are swapped unless the rotation is ROTATION_0. For example, a display
        // reporting 1920 wide and 1080 high at ROTATION_90 yields "1080*1920".
        if (display.getOrientation() == Surface.ROTATION_0) {
            width = display.getWidth();
            height = display.getHeight();
        } else {
            height = display.getWidth();
            width = display.getHeight();
        }
        return width + "*" + height;
    }

    public String getBaseInfo() {
        // The string is built once in the constructor, so later rotation or other changes are not
        // reflected.
        return info;
    }
    
    public String getAppVersion() {
        // This is the same lookup as DeviceInfoUtils.getVersionName: "" for a null context, and
        // null if the package lookup fails.
        if (context == null) {
            return "";
        }
        String versionName = null;
        try {
            versionName = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            0).versionName;
        } catch (Exception e) {
            Logger.error(TAG, "getVersionName error", e);
        }

        return versionName;
    }
}
