package com.aliyun.iot.ilop.demo.page.bean;

/**
 * Push of a device's SYNC_DATA_DOWN property: {"iotId":...,"items":{"SYNC_DATA_DOWN":{"value":
 * "<JSON text of a SyncViewList>"}}}.
 */
public class SyncViewBean {
    private String iotId;
    private ItemsBean items;

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }

    public ItemsBean getItems() {
        return items;
    }

    public void setItems(ItemsBean items) {
        this.items = items;
    }

    public static class ItemsBean {
        private SyncDataDownBean SYNC_DATA_DOWN;

        public SyncDataDownBean getSYNC_DATA_DOWN() {
            return SYNC_DATA_DOWN;
        }

        public void setSYNC_DATA_DOWN(SyncDataDownBean SYNC_DATA_DOWN) {
            this.SYNC_DATA_DOWN = SYNC_DATA_DOWN;
        }
    }

    public static class SyncDataDownBean {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
