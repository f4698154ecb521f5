// Stands in for BluetoothKit's connect.response.BleNotifyResponse: result of enabling
// notifications, then every value the device notifies on that characteristic.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
