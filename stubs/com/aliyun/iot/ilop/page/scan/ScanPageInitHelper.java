// Stand-in for the Aliyun ilop scan page component (com.aliyun.iot.ilop.page.scan): the real one
// registers its own scan page with the router. This app scans with its own activity and hands
// results to ScanManager, so there is nothing to register here.
package com.aliyun.iot.ilop.page.scan;

public class ScanPageInitHelper {
    public static void initPageScanRouterConfig() {
    }
}
