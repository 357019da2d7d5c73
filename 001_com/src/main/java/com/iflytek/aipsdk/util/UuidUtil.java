/*
 * Derives a device identifier string from the Android ID and, when obtainable, the telephony
 * device ID; returns an empty string if UTF-8 encoding fails.
 */
package com.iflytek.aipsdk.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.iflytek.util.Logs;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class UuidUtil {
	private static final String TAG = "UuidUtil";
	
	public static String getUniqueId(Context ctx) {
		String uuid = "";
		try {
			final TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			final String androidId = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// Stays empty if the lookup throws, so the first branch runs with an empty-string hash
			// of 0.
			String deviceId = "";
			try {
				deviceId = tm.getDeviceId();
			} catch (RuntimeException e) {
				// 缺少READ_PHONE_STATE权限时可能会抛出SecurityException异常
				e.printStackTrace();
			}

			Logs.d("AIPSDK", "[" + Thread.currentThread().getName() + "][" + TAG + "][getUniqueId] "
					+ "[Line " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
					+ "androidId: " + androidId + "deviceId: " + deviceId);

			UUID deviceUuid = null;
			if (deviceId != null) {
				// Android ID hash is sign-extended into the high 64 bits; device ID hash fills the
				// top half of the low 64 bits.
				deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32));
			} else {
				deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			}
			uuid = deviceUuid.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return uuid;
	}
}
