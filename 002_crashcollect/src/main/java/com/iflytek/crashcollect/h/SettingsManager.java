/*
 * A process-wide Settings singleton that forwards calls to a store built by SettingsFactory under
 * a fixed preference name. init must run before getInstance, which returns null until then, and
 * each init call replaces the instance. getInt differs from plain forwarding: for a key the store
 * lacks, it checks an in-memory map before using the caller's default.
 */
package com.iflytek.crashcollect.h;

import android.content.Context;

import java.util.HashMap;

public class SettingsManager implements Settings {
	private Settings settings;
	private static SettingsManager instance;

	private HashMap<String, Integer> cache;

	private SettingsManager(Context context){
		cache = new HashMap<String, Integer>();
		settings = SettingsFactory.create(context, "com.iflytek.crashcollect.CRASH_COLLECTOR_SETTING");
	}

	public static synchronized void init(Context context) {
		// The application context is kept rather than the one passed in.
		instance = new SettingsManager(context.getApplicationContext());
	}

	public static SettingsManager getInstance() {
		return instance;
	}

	@Override
    public boolean contains(String key) {
		return settings.contains(key);
	}

	@Override
    public void setBoolean(String key, boolean value) {
		settings.setBoolean(key, value);
	}

	@Override
    public void setInt(String key, int value) {
		settings.setInt(key, value);
	}

	@Override
    public void setLong(String key, long value) {
		settings.setLong(key, value);
	}

	@Override
    public void setString(String key, String value) {
		settings.setString(key, value);
	}

	@Override
    public boolean getBoolean(String key, boolean defaultValue) {
		return settings.getBoolean(key, defaultValue);
	}

	@Override
    public int getInt(String key, int defaultValue) {
		// Example: getInt("k", 5), where "k" is neither stored nor cached, returns 5 through
		// getCachedInt.
		return contains(key) ? settings.getInt(key, defaultValue) : getCachedInt(key, defaultValue);
	}

	@Override
    public long getLong(String key, long defaultValue) {
		return settings.getLong(key, defaultValue);
	}

	@Override
    public String getString(String key) {
		return settings.getString(key);
	}

	private int getCachedInt(String key, int defaultValue) {
		int v = defaultValue;
		// A null key skips the map lookup and yields the default.
		if (null != key && cache.containsKey(key)) {
			v = cache.get(key);
		}
		return v;
	}
}
