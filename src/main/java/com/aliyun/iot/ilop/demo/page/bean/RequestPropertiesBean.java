package com.aliyun.iot.ilop.demo.page.bean;

/**
 * Property set request carrying a pack command: {"iotId":...,"items":{"WIFI_AP_BSSID":"<hex>"}}
 * (Gson; field names are the wire keys).
 */
public class RequestPropertiesBean {
    private String iotId;
    private ItemsBean items;

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }

    public void setItems(ItemsBean items) {
        this.items = items;
    }

    public static class ItemsBean {
        private String WIFI_AP_BSSID;

        public void setWIFI_AP_BSSID(String WIFI_AP_BSSID) {
            this.WIFI_AP_BSSID = WIFI_AP_BSSID;
        }
    }
}
