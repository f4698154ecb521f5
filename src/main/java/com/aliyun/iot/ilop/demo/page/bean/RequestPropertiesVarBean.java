package com.aliyun.iot.ilop.demo.page.bean;

/**
 * Property set request telling a device the app's version:
 * {"iotId":...,"items":{"Version_App_To_WiFi":"..."}} (Gson; field names are the wire keys).
 */
public class RequestPropertiesVarBean {
    private String iotId;
    private ItemsBean items;

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }

    public void setItems(ItemsBean items) {
        this.items = items;
    }

    public static class ItemsBean {
        private String Version_App_To_WiFi;

        public void setVersion_App_To_WiFi(String Version_App_To_WiFi) {
            this.Version_App_To_WiFi = Version_App_To_WiFi;
        }
    }
}
