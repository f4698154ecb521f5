// Stands in for BluetoothKit's connect.response.BleMtuResponse: result of an MTU request.
package com.inuker.bluetooth.library.connect.response;

public interface BleMtuResponse {
    void onResponse(int code, int mtu);
}
