package com.aliyun.iot.ilop.demo.page.bean;

import bluetooth.data.AliResultData;

/**
 * Push of a device's SYNC_DATA_DOWN property: {"iotId":...,"items":{"SYNC_DATA_DOWN":{"value":
 * "<JSON text of a SyncViewList>"}}}.
 */
public class SyncViewBean extends AliResultData {
}
