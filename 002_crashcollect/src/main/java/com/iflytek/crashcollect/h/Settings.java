/*
 * Contract for a key-value settings store, with typed setters and getters for booleans, ints,
 * longs and strings, and contains to test whether a key is stored. getString takes no default.
 */
package com.iflytek.crashcollect.h;

public interface Settings {

	public abstract boolean contains(String key);

	public abstract void setBoolean(String key, boolean value);

	public abstract void setInt(String key, int value);

	public abstract void setLong(String key, long value);

	public abstract void setString(String key, String value);

	public abstract boolean getBoolean(String key, boolean defaultValue);

	public abstract int getInt(String key, int defaultValue);

	public abstract long getLong(String key, long defaultValue);

	public abstract String getString(String key);

}
