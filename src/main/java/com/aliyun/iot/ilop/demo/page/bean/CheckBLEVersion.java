package com.aliyun.iot.ilop.demo.page.bean;

/**
 * Push of a device's Version_WiFi_To_App property; the device is named by iotId.
 */
public class CheckBLEVersion {
    private String iotId;

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }
}
