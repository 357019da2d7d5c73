/*
 * Process-wide singleton that reads and writes int, String and long values in one
 * SharedPreferences file. The file name is fixed by the first getInstance call; later calls return
 * the same instance and ignore their key and context. Each method looks the preferences up by name
 * again with mode 0, which is Context.MODE_PRIVATE.
 */
package pingan.speech.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsManager {
    private static SharedPrefsManager instance;
    private String prefsName;
    private Context context;

    private SharedPrefsManager(String prefsName, Context context) {
        this.prefsName = prefsName;
        // Keeps the application context so that the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SharedPrefsManager getInstance(String key, Context context){
        if (instance == null){
            instance = new SharedPrefsManager(key, context);
        }
        return instance;
    }

    public void putInt(String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = sp.edit();
        // 使用editor提交数据
        editor.putInt(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // failed write is not reported to the caller.
        editor.apply();
    }

    public void putString(String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = sp.edit();
        // 使用editor提交数据
        editor.putString(key, value);
        editor.apply();
    }

    public void putLong(String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = sp.edit();
        // 使用editor提交数据
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Returns defaultVale when the key is absent.
     */
    public int getInt2(String key, int defaultVale) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
        return sp.getInt(key, defaultVale);
    }

    public String getString3(String key, String defaultVale) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
        return sp.getString(key, defaultVale);
    }

    public long getLong2(String key, long defaultVale) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
        return sp.getLong(key, defaultVale);
    }

}
