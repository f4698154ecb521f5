package com.aliyun.iot.ilop.demo.page.device.scan;

import com.aliyun.iot.aep.component.scan.IScanPlugin;

/**
 * Scan plugin for page links, registered at start; no scan reaches it, so it carries nothing.
 */
public class BoneMobileScanPlugin implements IScanPlugin {
}
