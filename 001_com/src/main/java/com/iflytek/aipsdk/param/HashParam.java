/*
 * Backed by a LinkedHashMap, so toString writes keys in first-insertion order, and putting an
 * existing key keeps its place. Typed getters parse on every read and fall back to the default on
 * a missing or malformed value.
 */
package com.iflytek.aipsdk.param;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters as ordered key/value pairs, read from and written as "k=v,k=v".
 */
public class HashParam {
	private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public HashParam() {
	}

	/** Adds every "k=v" of a comma-separated list; the value starts after the first '='. */
	public void putMultiParam(String params) {
		if (params == null) {
			return;
		}
		for (String item : params.split(",")) {
			int eq = item.indexOf('=');
			// Items without '=' or starting with it are skipped. The key is trimmed but the value
			// is not, e.g. " a = b" gives key "a" and value " b".
			if (eq > 0) {
				putParam(item.substring(0, eq).trim(), item.substring(eq + 1));
			}
		}
	}

	/** A null value removes the key. */
	public void putParam(String key, String value) {
		if (value == null) {
			mParams.remove(key);
		} else {
			mParams.put(key, value);
		}
	}

	public String getString(String key) {
		return mParams.get(key);
	}

	public String getString(String key, String defValue) {
		String value = mParams.get(key);
		return value == null ? defValue : value;
	}

	public int getInt(String key, int defValue) {
		try {
			// A missing key throws NullPointerException here, caught like a NumberFormatException,
			// so both give defValue.
			return Integer.parseInt(mParams.get(key).trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	public boolean getBoolean(String key, boolean defValue) {
		String value = mParams.get(key);
		// true and false match case-insensitively, 1 and 0 only exactly; anything else, null
		// included, returns defValue.
		if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
			return false;
		}
		return defValue;
	}

	public void removeParam(String key) {
		mParams.remove(key);
	}

	@Override
	public String toString() {
		// Values are written unescaped, so a value holding ',' or '=' won't split back the same
		// through putMultiParam.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : mParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
