// Stands in for BluetoothKit's connect.listener.BleConnectStatusListener: told when the link to
// one device comes up (Constants.STATUS_CONNECTED) or goes down (Constants.STATUS_DISCONNECTED).
package com.inuker.bluetooth.library.connect.listener;

public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
