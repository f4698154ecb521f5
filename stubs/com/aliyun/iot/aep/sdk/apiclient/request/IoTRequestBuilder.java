// Stand-in for the Aliyun IoT API client's request builder (com.aliyun.iot.aep.sdk.apiclient); the
// scheme and auth type are taken for the call form only (the cloud stand-in has one of each).
package com.aliyun.iot.aep.sdk.apiclient.request;

import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;

import java.util.Map;

public class IoTRequestBuilder {
    private String path, apiVersion;
    private Map<String, Object> params;

    public IoTRequestBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public IoTRequestBuilder setScheme(Scheme scheme) {
        return this;
    }

    public IoTRequestBuilder setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public IoTRequestBuilder setAuthType(String authType) {
        return this;
    }

    public IoTRequestBuilder setParams(Map<String, Object> params) {
        this.params = params;
        return this;
    }

    public IoTRequest build() {
        return new IoTRequest(path, apiVersion, params);
    }
}
