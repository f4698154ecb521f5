// Stands in for BluetoothKit's connect.options.BleConnectOptions: how long a connect may take.
package com.inuker.bluetooth.library.connect.options;

public class BleConnectOptions {

    private final int connectTimeout;

    /**
     * Taken as one timeout here; BluetoothKit builds its options with BleConnectOptions.Builder.
     */
    public BleConnectOptions(int connectTimeoutMs) {
        this.connectTimeout = connectTimeoutMs;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }
}
