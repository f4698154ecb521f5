/*
 * A plain holder with one getter and setter per field; the numeric flags are ints, so an unset
 * status or owned reads as 0.
 */
package com.aliyun.iot.ilop.demo.page.bean;

/**
 * One cloud (WiFi/4G) device bound to the account, as listed by /uc/listBindingByAccount.
 * status: 1 online, other values offline; owned: 1 when the account owns the device, 0 when it
 * was shared to it. iNowPosition (1-based place in the last loaded list) and setGrouping (in the
 * home group) are kept by the app.
 */
public class CKDeviceInfoBean {
    /**
     * The id that the property set request and the pushes elsewhere in the app use to name the
     * device.
     */
    private String iotId;
    private String productKey;
    private String deviceName;
    private String nickName;
    /**
     * By the codes above, any value but 1 counts as offline, including the default 0 and, say, 3.
     */
    private int status;
    /**
     * The default 0 reads as shared until the list sets it.
     */
    private int owned;
    private int iNowPosition;
    private boolean setGrouping;

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOwned() {
        return owned;
    }

    public void setOwned(int owned) {
        this.owned = owned;
    }

    public int getiNowPosition() {
        return iNowPosition;
    }

    public void setiNowPosition(int iNowPosition) {
        this.iNowPosition = iNowPosition;
    }

    public boolean isSetGrouping() {
        return setGrouping;
    }

    /**
     * The accessors keep the field's spelling (isSetGrouping, setSetGrouping); the field starts
     * false, which means outside the group.
     */
    public void setSetGrouping(boolean setGrouping) {
        this.setGrouping = setGrouping;
    }
}
