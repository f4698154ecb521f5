// Stand-in for the Aliyun IoT API client factory (com.aliyun.iot.aep.sdk.apiclient).
package com.aliyun.iot.aep.sdk.apiclient;

public class IoTAPIClientFactory {
    private static final IoTAPIClient CLIENT = new IoTAPIClient();

    public IoTAPIClient getClient() {
        return CLIENT;
    }
}
