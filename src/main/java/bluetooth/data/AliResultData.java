package bluetooth.data;

/**
 * Property push of a cloud device carrying a frame of the pack: {"iotId":...,"items":{"WIFI_Band":
 * {"value":"<hex frame>","time":...}}}.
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
        private WIFIBandBean WIFI_Band;

        public WIFIBandBean getWIFI_Band() {
            return WIFI_Band;
        }

        public void setWIFI_Band(WIFIBandBean WIFI_Band) {
            this.WIFI_Band = WIFI_Band;
        }
    }

    public static class WIFIBandBean {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
