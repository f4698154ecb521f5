// Stands in for BluetoothKit's search.SearchResult, in the modified form this app uses: a found or
// recorded device with its scan record (versions, as hex), list state (0 new, 1 connecting,
// 2 connected, 3 disconnected), record/rename/clear flags (needClear: a disconnect clears the
// link; off while a renamed pack reconnects) and product id.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class SearchResult {

    public BluetoothDevice device;
    public int rssi;
    public String versions = "";

    private final String address;
    private String name;
    private int state;
    private boolean record;
    private boolean changeName;
    private boolean needClear = true;
    private String pid = "";

    public SearchResult(BluetoothDevice device) {
        this.device = device;
        this.address = device.getAddress();
        this.name = device.getName() != null ? device.getName() : "";
    }

    /** A device known from the saved list, not seen in a scan. */
    public SearchResult(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address))
            device = adapter.getRemoteDevice(address);
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The full name, as shown in lists and saved with the address. */
    public String getNameLong() {
        return name;
    }

    public String getVersions() {
        return versions;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }

    public boolean isChangeName() {
        return changeName;
    }

    public void setChangeName(boolean changeName) {
        this.changeName = changeName;
    }

    public boolean isNeedClear() {
        return needClear;
    }

    public void setNeedClear(boolean needClear) {
        this.needClear = needClear;
    }

    public String getPID() {
        return pid;
    }

    public void setPID(String pid) {
        this.pid = pid;
    }
}
