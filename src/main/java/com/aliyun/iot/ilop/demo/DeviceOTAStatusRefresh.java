/*
 * Carries only the iotId from that push, through a plain getter and setter; the status value
 * itself is not kept here.
 */
package com.aliyun.iot.ilop.demo;

/**
 * Push of the cloud about a device's firmware upgrade status ("upgradeStatus"); the device is
 * named by iotId.
 */
public class DeviceOTAStatusRefresh {
    private String iotId;

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }
}
