package com.aliyun.iot.ilop.demo.page.bean;

/**
 * The data a device resends on request (the JSON object in SYNC_DATA_DOWN); it is passed on as an
 * event and no field of it is read.
 */
public class SyncViewList {
}
