/*
 * Write-only: there are setters and no getters, so a request is filled with one iotId and one
 * ItemsBean and then serialized as a whole.
 */
package com.aliyun.iot.ilop.demo.page.bean;

/**
 * Property set request of a cloud device: {"iotId":...,"items":{"WIFI_AP_BSSID":"<hex>"}} carries
 * a pack command, {"Version_App_To_WiFi":"..."} the app's version (RequestPropertiesVarBean). Gson;
 * field names are the wire keys, unset items are left out.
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

    /**
     * Static, so it can be built without an outer instance; the two setters are independent, and
     * either may be left unset.
     */
    public static class ItemsBean {
        private String WIFI_AP_BSSID;
        private String Version_App_To_WiFi;

        public void setWIFI_AP_BSSID(String WIFI_AP_BSSID) {
            this.WIFI_AP_BSSID = WIFI_AP_BSSID;
        }

        public void setVersion_App_To_WiFi(String Version_App_To_WiFi) {
            this.Version_App_To_WiFi = Version_App_To_WiFi;
        }
    }
}
