package com.aliyun.iot.ilop.demo.page.device.scan;

import android.content.Context;

import com.aliyun.iot.aep.component.scan.IScanPlugin;
import com.aliyun.iot.aep.routerexternal.RouterExternal;

/**
 * Scan plugin for page links: scanned text that is a page URL (or navigation code) registered with
 * the router opens that page.
 */
public class BoneMobileScanPlugin implements IScanPlugin {
    @Override
    public boolean onScanResult(Context context, String text) {
        return text != null && RouterExternal.getInstance().open(context, text, null);
    }
}
