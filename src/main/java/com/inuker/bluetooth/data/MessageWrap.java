/*
 * Immutable EventBus payload that pairs a key string with one Bluetooth state flag; both are set
 * once in the constructor and only read afterwards.
 */
package com.inuker.bluetooth.data;

/**
 * EventBus消息：蓝牙状态（msgCode为设备MAC或"BROADCAST_RECVPIPE_TYPE_BLE_STATE"，blState为连接/开启状态）
 */
public class MessageWrap {

    private final String msgCode;
    private final boolean blState;

    public MessageWrap(String msgCode, boolean blState) {
        this.msgCode = msgCode;
        this.blState = blState;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public boolean getBlState() {
        return blState;
    }
}
