// Stands in for BluetoothKit's connect.response.BleConnectResponse: result of a connect, with the
// device's GATT profile on success.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile profile);
}
