/*
 * The constructor takes the hosting Activity but keeps no reference to it, and no IScanPlugin
 * method is overridden.
 */
package com.aliyun.iot.ilop.demo.page.device.scan;

import android.app.Activity;

import com.aliyun.iot.aep.component.scan.IScanPlugin;

/**
 * Scan plugin for a device's QR code, registered by the home screen; no scan reaches it, so it
 * carries nothing.
 */
public class AddDeviceScanPlugin implements IScanPlugin {

    public AddDeviceScanPlugin(Activity activity) {
    }
}
