/*
 * Keeps one lazily created SdkConfig that opens the private "com.iflytek.msc" preferences and
 * records whether the app declares a location permission. getInstance calls the synchronized init
 * only while no instance exists and a context is given, and init also prepares FileUtil and
 * ContextHelper with that context. hasGpsPermission is static, so it can be called without an
 * instance.
 */
package com.iflytek.aipsdk.common;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.iflytek.aipsdk.util.FileUtil;
import com.iflytek.util.Logs;

public class SdkConfig{

	public static SdkConfig instance = null;
	private SharedPreferences prefs = null;
	private Context context = null;

	private boolean gpsPermitted = true;
	private long lastUpdateTime = 0;
	
    /**
     * The null check is repeated inside this synchronized method so that concurrent first calls
     * from getInstance still create a single object.
     */
    private synchronized static SdkConfig init(Context ctx)
    {
        if (instance==null) {
        	instance = new SdkConfig(ctx);
        }
        FileUtil.getUserPath(ctx);
        ContextHelper.init(ctx);
        return instance;
    }

    public static SdkConfig getInstance(final Context context)
    {
        // With a null context and no instance yet, this returns null.
        if (instance==null && context!=null) {
        	init(context);
        }
        return instance;
    }

	private SdkConfig(Context ctx) {
		context = ctx;
		prefs = context.getSharedPreferences("com.iflytek.msc", Context.MODE_PRIVATE);

   		// This is computed once, when the object is built.
   		gpsPermitted = hasGpsPermission(ctx);
	}

	
	public static boolean hasGpsPermission(Context context) {
        try {
        	if(!LogConfig.isEnabled())
        		return false;
            if (null == context) {
                return false;
            }
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);

            // Android leaves requestedPermissions null when the app requests none; the loop then
            // throws NullPointerException, which the catch below turns into false.
            String[] reqPermissions = packageInfo.requestedPermissions;
			for (int i = 0; i < reqPermissions.length; i++) {
				// Either fine or coarse location counts, matched ignoring case, and the first
				// match returns true.
				if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(reqPermissions[i])) {
					return true;
				}
				if (Manifest.permission.ACCESS_COARSE_LOCATION.equalsIgnoreCase(reqPermissions[i])) {
					return true;
				}
			}
			return false;
        } catch (Exception e) {
        	Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "][Config][hasGPSPermission] [Line "
        			+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] e:" + e.getMessage());
            return false;
        }
    }
}
