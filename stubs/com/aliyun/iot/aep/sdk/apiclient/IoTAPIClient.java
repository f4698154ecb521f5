// Stand-in for the Aliyun IoT API gateway client (com.aliyun.iot.aep.sdk.apiclient): each call is
// answered by the in-process cloud (com.aliyun.iot.standin.CloudStandIn) one hop later on the main
// thread; a path the cloud does not serve ends in onFailure.
package com.aliyun.iot.aep.sdk.apiclient;

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.standin.CloudStandIn;

import java.io.IOException;

public class IoTAPIClient {
    IoTAPIClient() {
    }

    public void send(final IoTRequest request, final IoTCallback callback) {
        final CloudStandIn cloud = CloudStandIn.get();
        cloud.deliver(new Runnable() {
            @Override
            public void run() {
                IoTResponse response = cloud.call(request.getPath(), request.getParams());
                if (callback == null) return;
                if (response == null) {
                    callback.onFailure(request, new IOException("no such API: " + request.getPath()));
                } else {
                    callback.onResponse(request, response);
                }
            }
        });
    }
}
