// Stands in for BluetoothKit's utils.BluetoothUtils: sends a broadcast through the Context given
// to BluetoothContext.set.
package com.inuker.bluetooth.library.utils;

import android.content.Intent;

import com.inuker.bluetooth.library.BluetoothContext;

public class BluetoothUtils {

    public static void sendBroadcast(Intent intent) {
        BluetoothContext.get().sendBroadcast(intent);
    }
}
