// Stand-in for the Aliyun IoT API client's request (com.aliyun.iot.aep.sdk.apiclient): the API
// path, version and parameters of one gateway call.
package com.aliyun.iot.aep.sdk.apiclient.request;

import java.util.Collections;
import java.util.Map;

public class IoTRequest {
    private final String path, apiVersion;
    private final Map<String, Object> params;

    IoTRequest(String path, String apiVersion, Map<String, Object> params) {
        this.path = path;
        this.apiVersion = apiVersion;
        this.params = params == null ? Collections.<String, Object>emptyMap() : params;
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "IoTRequest{path=" + path + ", apiVersion=" + apiVersion + ", params=" + params + "}";
    }
}
