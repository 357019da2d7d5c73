/*
 * Holds one process-wide Settings object that forwards reads and writes to a store built by
 * SettingsFactory under a fixed settings name. initialize must run before getInstance, which
 * returns null until then; each call to initialize replaces the instance with a new one bound to
 * the application context. Every method delegates to the store, except getInt, which falls back to
 * an in-memory map when the store lacks the key.
 */
package com.iflytek.crashcollect.settings;

import android.content.Context;

import java.util.HashMap;

public class SettingsManager implements Settings {

    private static SettingsManager instance;
    private Settings store;

    /**
     * In-memory integer values that getInt consults only for keys the store does not contain.
     */
    private HashMap<String, Integer> cache = new HashMap<>();

    private SettingsManager(Context context) {
        this.store = SettingsFactory.create(context, "com.iflytek.crashcollect.CRASH_COLLECTOR_SETTING");
    }

    public synchronized static void initialize(Context context) {
        // The application context is used so that the singleton does not hold a shorter-lived
        // context.
        instance = new SettingsManager(context.getApplicationContext());
    }

    public static SettingsManager getInstance() {
        return instance;
    }

    private int getCachedInt(String key, int defaultValue) {
        // A null key or a key missing from the map yields defaultValue.
        int result = defaultValue;
        if (key != null) {
            if (cache.containsKey(key)) {
                result = cache.get(key);
            }
        }
        return result;
    }

    @Override
    public boolean contains(String key) {
        return store.contains(key);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        store.putBoolean(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        store.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        store.putLong(key, value);
    }

    @Override
    public void putString(String key, String value) {
        store.putString(key, value);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return store.getBoolean(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        // Stored values take priority over cached ones; only an absent key reaches the cache, and
        // then the default.
        if (contains(key)) {
            return store.getInt(key, defaultValue);
        } else {
            return getCachedInt(key, defaultValue);
        }
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return store.getLong(key, defaultValue);
    }

    @Override
    public String getString(String key) {
        return store.getString(key);
    }
}
