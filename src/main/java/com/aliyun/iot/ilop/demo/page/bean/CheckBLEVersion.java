package com.aliyun.iot.ilop.demo.page.bean;

import bluetooth.data.AliResultData;

/**
 * Push of a device's Version_WiFi_To_App property; the device is named by iotId.
 */
public class CheckBLEVersion extends AliResultData {
}
