// Stands in for BluetoothKit's utils.BluetoothLog: the library's log.
package com.inuker.bluetooth.library.utils;

import android.util.Log;

public class BluetoothLog {
    private static final String TAG = "BluetoothKit";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
