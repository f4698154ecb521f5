// Stand-in for the Aliyun Link SDK push-channel connection listener (com.aliyun.alink.linksdk.channel.mobile).
package com.aliyun.alink.linksdk.channel.mobile.api;

public interface IMobileConnectListener {
    void onConnectStateChange(MobileConnectState state);
}
