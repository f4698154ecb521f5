/*
 * Carries one Bluetooth event through EventBus: a code and MAC fixed at construction, plus an
 * optional object, int and byte array set afterwards.
 */
package alterio.bleTool;

/**
 * EventBus event about a Bluetooth device, keyed by its MAC address (e.g. a scan result: the
 * device, its RSSI and the raw scan record).
 */
public class MessageInfo {
    private final int iCode;
    private final String strMac;
    /**
     * Not final: set after construction, and stays null or 0 when a sender does not set it.
     */
    private Object objects;
    private int iParam;
    private byte[] byteArray;

    public MessageInfo(int iCode, String strMac) {
        this.iCode = iCode;
        this.strMac = strMac;
    }

    public void setObjects(Object objects) {
        this.objects = objects;
    }

    public void setIParam(int iParam) {
        this.iParam = iParam;
    }

    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }
}
