// Stand-in for the Aliyun scan component (com.aliyun.iot.aep.component.scan): keeps the scan
// plugins by name and offers scanned text to them in registration order.
package com.aliyun.iot.aep.component.scan;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScanManager {
    private static final ScanManager INSTANCE = new ScanManager();
    private final Map<String, IScanPlugin> plugins = new LinkedHashMap<>();

    public static ScanManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerPlugin(String name, IScanPlugin plugin) {
        plugins.put(name, plugin);
    }

    public synchronized void unRegisterPlugin(String name) {
        plugins.remove(name);
    }

    /** Offers scanned text to the plugins; false when none took it. */
    public boolean onScanResult(Context context, String text) {
        List<IScanPlugin> list;
        synchronized (this) {
            list = new ArrayList<>(plugins.values());
        }
        for (IScanPlugin plugin : list) {
            if (plugin.onScanResult(context, text)) return true;
        }
        return false;
    }
}
