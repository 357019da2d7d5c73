package com.iflytek.crashcollect.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.crashcollect.i.Logger;

final class SharedPreferencesSettings implements Settings {

    private SharedPreferences prefs;

    public SharedPreferencesSettings(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            Logger.error("SettingsImpl", "setSetting(" + key + ", " + value + ")", e);
        }
    }

    @Override
    public void putInt(String key, int value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            Logger.error("SettingsImpl", "setSetting(" + key + ", " + value + ")", e);
        }
    }

    @Override
    public void putLong(String key, long value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            Logger.error("SettingsImpl", "setSetting(" + key + ", " + value + ")", e);
        }
    }

    @Override
    public void putString(String key, String value) {
        String saveString=null;
        if (value != null) {
            saveString=value.replace("\u0000", "");
        }
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, saveString);
            editor.commit();
        } catch (Exception e) {
            Logger.error("SettingsImpl", "setSetting(" + key + ", " + saveString + ")", e);
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = prefs.getBoolean(key, defaultValue);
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
        return getStringOrDefault(key, null);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        String result = defaultValue;
        try {
            result = prefs.getString(key, defaultValue);
        } catch (Exception e) {
            Logger.error("SettingsImpl", "getString()", e);
        }
        return result;
    }
}
