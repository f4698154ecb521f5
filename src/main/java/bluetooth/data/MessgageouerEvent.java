package bluetooth.data;

/**
 * EventBus event with a frame of a pack (hex text) received through the cloud; mac holds the
 * device's iotId.
 */
public class MessgageouerEvent {
    private String mac;
    private String stradta;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getStradta() {
        return stradta;
    }

    public void setStradta(String stradta) {
        this.stradta = stradta;
    }
}
