/*
 * Persistent typed key-value storage with put and get pairs for booleans, ints, longs and strings;
 * getString takes no fallback, so its result for a missing key is up to the implementation.
 */
package com.iflytek.crashcollect.settings;

/** Typed key-value settings; each getter but getString takes the value to fall back on. */
public interface Settings {

    boolean contains(String key);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key);
}
