// Stands in for BluetoothKit's connect.listener.BluetoothStateListener: told when the phone's
// Bluetooth adapter is switched on or off.
package com.inuker.bluetooth.library.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}
