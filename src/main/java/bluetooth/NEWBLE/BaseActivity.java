/*
 * Adds string storage in one private preferences file to the shared base screen, so every
 * Bluetooth screen reads and writes the same keys.
 */
package bluetooth.NEWBLE;

/**
 * Base of the Bluetooth hub and the device screens: alterio.BaseActivity's context, handler,
 * loading dialog and toasts, plus the string settings these screens keep (CONNECT_TYPE,
 * BLE_MAC_LIST, yuyan, WIFI_CONNECT_TYPE, ...), stored in the app's "SharedPreferencesInfo".
 */
public class BaseActivity extends alterio.BaseActivity {
    private static final String PREFS_NAME = "SharedPreferencesInfo";

    /** The stored value of key, "" when unset. */
    public String getValueBySharedPreferences(String key) {
        // The file is opened on each call, so every subclass sees the same values.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(key, "");
    }

    public void saveValueBySharedPreferences(String key, String value) {
        // commit() writes synchronously on the calling thread before returning, so the value is
        // stored once this returns.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
