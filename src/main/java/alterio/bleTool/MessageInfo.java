package alterio.bleTool;

/**
 * EventBus event about a Bluetooth device, keyed by its MAC address (e.g. a scan result: the
 * device, its RSSI and the raw scan record).
 */
public class MessageInfo {
    private final int iCode;
    private final String strMac;
    private Object objects;
    private int iParam;
    private byte[] byteArray;

    public MessageInfo(int iCode, String strMac) {
        this.iCode = iCode;
        this.strMac = strMac;
    }

    public int getICode() {
        return iCode;
    }

    public String getStrMac() {
        return strMac;
    }

    public Object getObjects() {
        return objects;
    }

    public void setObjects(Object objects) {
        this.objects = objects;
    }

    public int getIParam() {
        return iParam;
    }

    public void setIParam(int iParam) {
        this.iParam = iParam;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }
}
