/*
 * The code and iotId are fixed at construction, while the optional values are set afterwards
 * through setters. A sender therefore fills only what its code needs, and the rest stay 0, false
 * or null.
 */
package com.smartIPandeInfo.data;

/**
 * EventBus event for a cloud (WiFi/4G) device, posted from the push channel: a code, the device's
 * iotId and the values that go with the code.
 */
public class WIFIMessageInfo {
    private int iCode;
    private String strIotID;
    private int iParam;
    private long lParam;
    private boolean blParam;
    /**
     * Untyped payload that receivers must cast according to the code.
     */
    private Object objects;

    public WIFIMessageInfo(int iCode, String strIotID) {
        this.iCode = iCode;
        this.strIotID = strIotID;
    }

    public int getICode() {
        return iCode;
    }

    public String getStrIotID() {
        return strIotID;
    }

    public int getIParam() {
        return iParam;
    }

    public void setIParam(int iParam) {
        this.iParam = iParam;
    }

    public void setLParam(long lParam) {
        this.lParam = lParam;
    }

    public boolean getBlParam() {
        return blParam;
    }

    public void setBlParam(boolean blParam) {
        this.blParam = blParam;
    }

    public Object getObjects() {
        return objects;
    }

    public void setObjects(Object objects) {
        this.objects = objects;
    }
}
