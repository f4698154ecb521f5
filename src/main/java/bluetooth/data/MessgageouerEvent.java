/*
 * Carries one reply frame as upper-case hex text in stradta; BluetoothRegulate posts it on the
 * default EventBus for 5103 and 5110 read/write replies.
 */
package bluetooth.data;

/**
 * EventBus event with a frame of a pack (hex text) received through the cloud. The sender names
 * the device (its iotId) with setMac; no receiver reads it, so it is not kept.
 */
public class MessgageouerEvent {
    private String stradta;

    public void setMac(String mac) {
    }

    public String getStradta() {
        return stradta;
    }

    public void setStradta(String stradta) {
        this.stradta = stradta;
    }
}
