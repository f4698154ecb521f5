/*
 * Two static helpers over a caller-supplied SharedPreferences. Reads return false for an absent
 * key, and writes go through apply(), which does not wait for the disk write.
 */
package bluetooth;

import android.content.SharedPreferences;

/**
 * SharedPreferences布尔值的读写
 */
public class SharedPreferencesUtil {

    public static boolean queryBooleanValue(SharedPreferences sharedPreferences, String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public static void keepShared(SharedPreferences sharedPreferences, String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
