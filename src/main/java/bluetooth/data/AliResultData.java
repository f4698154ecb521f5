/*
 * Plain holder for a cloud property push mapped from JSON: the device id plus an items object
 * whose four fields are named like the property keys, each wrapping that property's value.
 * ValueBean carries the value as text, which the reader parses according to the property.
 * StateBean carries an int state and a long time. A property absent from a push leaves its field
 * null.
 */
package bluetooth.data;

/**
 * Property push of a cloud device: {"iotId":...,"items":{"<property>":{"value":...,"time":...}}}.
 * WIFI_Band carries a frame of the pack (hex), SYNC_DATA_DOWN the JSON text of a SyncViewList,
 * Dev_Mcu_Ota_Report an OTAReportInfo as JSON text, Dev_Mcu_Ota_State the upgrade state and when
 * it was set. The other pushes of a device (SyncViewBean, DevModelInfo, ResultStatus,
 * CheckBLEVersion) are read through this class.
 */
public class AliResultData {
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
        /**
         * The field names keep the exact spelling and case of the pushed property keys,
         * underscores included.
         */
        private ValueBean WIFI_Band;
        private ValueBean SYNC_DATA_DOWN;
        private ValueBean Dev_Mcu_Ota_Report;
        private StateBean Dev_Mcu_Ota_State;

        public ValueBean getWIFI_Band() {
            return WIFI_Band;
        }

        public void setWIFI_Band(ValueBean WIFI_Band) {
            this.WIFI_Band = WIFI_Band;
        }

        public ValueBean getSYNC_DATA_DOWN() {
            return SYNC_DATA_DOWN;
        }

        public void setSYNC_DATA_DOWN(ValueBean SYNC_DATA_DOWN) {
            this.SYNC_DATA_DOWN = SYNC_DATA_DOWN;
        }

        public ValueBean getDev_Mcu_Ota_Report() {
            return Dev_Mcu_Ota_Report;
        }

        public void setDev_Mcu_Ota_Report(ValueBean Dev_Mcu_Ota_Report) {
            this.Dev_Mcu_Ota_Report = Dev_Mcu_Ota_Report;
        }

        public StateBean getDev_Mcu_Ota_State() {
            return Dev_Mcu_Ota_State;
        }

        public void setDev_Mcu_Ota_State(StateBean Dev_Mcu_Ota_State) {
            this.Dev_Mcu_Ota_State = Dev_Mcu_Ota_State;
        }
    }

    public static class ValueBean {
        /**
         * Holds hex frame text or JSON text depending on the property it came from; nothing here
         * checks which.
         */
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class StateBean {
        /**
         * Unlike the other properties, the state is a number paired with its time, so it has its
         * own type.
         */
        private int value;
        private long time;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }
}
