package com.iflytek.crashcollect.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.iflytek.crashcollect.i.Logger;

final class SharedPreferencesSettings implements Settings {
	private SharedPreferences prefs;
	/**
	 * @param context
	 * context
	 */
	public SharedPreferencesSettings(Context context, String prefName) {
		prefs = context.getSharedPreferences(prefName, 0);
	}
	
	@Override
    public boolean contains(String key) {
    	return prefs.contains(key);
    }
	
	@Override
    public void setBoolean(String key, boolean value) {
		try {
            Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception ex) {
            Logger.error("SettingsImpl",
                    ("setSetting(" + key + ", " + value + ")"), ex);
        }
    }
	
	@Override
    public void setInt(String key, int value) {
		try {
            Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception ex) {
            Logger.error("SettingsImpl",
                    ("setSetting(" + key + ", " + value + ")"), ex);
        }
	}
	
	@Override
    public void setLong(String key, long value) {
		try {
            Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception ex) {
            Logger.error("SettingsImpl",
                    ("setSetting(" + key + ", " + value + ")"), ex);
        }
	}
	
	@Override
    public void setString(String key, String value) {
		if (null != value) {
			value = value.replace("\u0000", "");
		}
		try {
            Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception ex) {
            Logger.error("SettingsImpl",
                    ("setSetting(" + key + ", " + value + ")"), ex);
        }
	}
	
	@Override
    public boolean getBoolean(String key, boolean defaultValue) {
		boolean result = defaultValue;
		try {
            result = prefs.getBoolean(key, result);
        } catch (Exception e) {
            Logger.error("SettingsImpl", "getBoolean()", e);
        }
		return result;
	}
	
	@Override
    public int getInt(String key, int defaultValue) {
		int result = defaultValue;
		try {
            result = prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            Logger.error("SettingsImpl", "getSetting()", e);
        }
		
		return result;
	}
	
	@Override
    public long getLong(String key, long defaultValue) {
		long result = defaultValue;
		try {
            result = prefs.getLong(key, defaultValue);
        } catch (Exception e) {
            Logger.error("SettingsImpl", "getLongSetting()", e);
        }
		return result;
	}
	
	@Override
    public String getString(String key) {
		return getString(key, null);
	}
	
	public String getString(String key, String defaultValue) {
		String result = defaultValue;
		try {
            result = prefs.getString(key, defaultValue);
        } catch (Exception e) {
            Logger.error("SettingsImpl", "getString()", e);
        }
		
		return result;
	}

}
