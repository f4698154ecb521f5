/*
 * Adds one nested StateBean to the shared push base, reached through getStatus and setStatus.
 */
package com.aliyun.iot.ilop.demo.page.bean;

import bluetooth.data.AliResultData;

/**
 * Push of a device's connection status: {"iotId":...,"status":{"value":1 online / 3 offline}}.
 */
public class ResultStatus extends AliResultData {
    private StateBean status;

    public StateBean getStatus() {
        return status;
    }

    public void setStatus(StateBean status) {
        this.status = status;
    }
}
