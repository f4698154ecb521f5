// Stand-in for the Aliyun Link SDK push-channel connection state (com.aliyun.alink.linksdk.channel.mobile).
package com.aliyun.alink.linksdk.channel.mobile.api;

public enum MobileConnectState {
    CONNECTED,
    DISCONNECTED
}
