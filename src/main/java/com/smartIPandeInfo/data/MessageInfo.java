/*
 * Immutable pair of an int code and an untyped payload. The receiver casts anyInfo according to
 * the code, and nothing here checks that the two match.
 */
package com.smartIPandeInfo.data;

/**
 * EventBus event for the cloud home screens: a code and one attached object (code 1 = reload the
 * device list, code 4 = a setting changed, with the UUID as the object).
 */
public class MessageInfo {
    private int iCode;
    private Object anyInfo;

    public MessageInfo(int iCode, Object anyInfo) {
        this.iCode = iCode;
        this.anyInfo = anyInfo;
    }

    public int getICode() {
        return iCode;
    }

    public Object getAnyInfo() {
        return anyInfo;
    }
}
