// Stand-in for the Aliyun scan component (com.aliyun.iot.aep.component.scan): takes the scan
// plugins the app registers by name; nothing scans here, so none are kept.
package com.aliyun.iot.aep.component.scan;

public class ScanManager {
    private static final ScanManager INSTANCE = new ScanManager();

    public static ScanManager getInstance() {
        return INSTANCE;
    }

    public void registerPlugin(String name, IScanPlugin plugin) {
    }

    public void unRegisterPlugin(String name) {
    }
}
