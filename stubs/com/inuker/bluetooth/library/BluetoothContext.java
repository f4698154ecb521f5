// Stands in for BluetoothKit's com.inuker.bluetooth.library.BluetoothContext: holds the
// application Context the library works with.
package com.inuker.bluetooth.library;

import android.content.Context;

public class BluetoothContext {

    private static Context sContext;

    public static void set(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context get() {
        return sContext;
    }
}
