package com.aliyun.iot.ilop.demo.page.bean;

/**
 * Push of a device's connection status: {"iotId":...,"status":{"value":1 online / 3 offline}}.
 */
public class ResultStatus {
    private String iotId;
    private StatusBean status;

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }

    public StatusBean getStatus() {
        return status;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }

    public static class StatusBean {
        private int value;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }
}
