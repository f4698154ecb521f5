// Stand-in for the Aliyun IoT API client's request builder (com.aliyun.iot.aep.sdk.apiclient).
package com.aliyun.iot.aep.sdk.apiclient.request;

import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;

import java.util.Map;

public class IoTRequestBuilder {
    private String path, apiVersion, authType;
    private Scheme scheme = Scheme.HTTPS;
    private Map<String, Object> params;

    public IoTRequestBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public IoTRequestBuilder setScheme(Scheme scheme) {
        this.scheme = scheme;
        return this;
    }

    public IoTRequestBuilder setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public IoTRequestBuilder setAuthType(String authType) {
        this.authType = authType;
        return this;
    }

    public IoTRequestBuilder setParams(Map<String, Object> params) {
        this.params = params;
        return this;
    }

    public IoTRequest build() {
        return new IoTRequest(path, apiVersion, authType, scheme, params);
    }
}
