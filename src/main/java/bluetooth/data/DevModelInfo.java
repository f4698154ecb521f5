package bluetooth.data;

/**
 * Firmware-upgrade properties of a cloud device, as pushed ({"iotId":...,"items":{...}}) or read
 * (the items alone): Dev_Mcu_Ota_Report holds an OTAReportInfo as JSON text, Dev_Mcu_Ota_State the
 * upgrade state and when it was set.
 */
public class DevModelInfo {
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
        private OtaReportBean Dev_Mcu_Ota_Report;
        private OtaStateBean Dev_Mcu_Ota_State;

        public OtaReportBean getDev_Mcu_Ota_Report() {
            return Dev_Mcu_Ota_Report;
        }

        public void setDev_Mcu_Ota_Report(OtaReportBean Dev_Mcu_Ota_Report) {
            this.Dev_Mcu_Ota_Report = Dev_Mcu_Ota_Report;
        }

        public OtaStateBean getDev_Mcu_Ota_State() {
            return Dev_Mcu_Ota_State;
        }

        public void setDev_Mcu_Ota_State(OtaStateBean Dev_Mcu_Ota_State) {
            this.Dev_Mcu_Ota_State = Dev_Mcu_Ota_State;
        }
    }

    public static class OtaReportBean {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class OtaStateBean {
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
