// Stand-in for the Aliyun Link SDK device-panel callback (com.aliyun.alink.linksdk.tmp).
package com.aliyun.alink.linksdk.tmp.device.panel.listener;

public interface IPanelCallback {
    void onComplete(boolean success, Object data);
}
