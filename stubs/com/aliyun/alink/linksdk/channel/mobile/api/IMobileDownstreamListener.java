// Stand-in for the Aliyun Link SDK push-channel listener (com.aliyun.alink.linksdk.channel.mobile).
package com.aliyun.alink.linksdk.channel.mobile.api;

public interface IMobileDownstreamListener {
    void onCommand(String topic, String payload);

    boolean shouldHandle(String topic);
}
