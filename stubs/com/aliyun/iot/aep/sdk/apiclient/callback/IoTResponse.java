// Stand-in for the Aliyun IoT API client's response (com.aliyun.iot.aep.sdk.apiclient): a code
// (200 = success), the data (an org.json JSONObject or null) and a message.
package com.aliyun.iot.aep.sdk.apiclient.callback;

public class IoTResponse {
    private final int code;
    private final Object data;
    private final String localizedMsg;

    public IoTResponse(int code, Object data, String localizedMsg) {
        this.code = code;
        this.data = data;
        this.localizedMsg = localizedMsg;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    public String getLocalizedMsg() {
        return localizedMsg;
    }

    @Override
    public String toString() {
        return "IoTResponse{code=" + code + ", data=" + data + ", localizedMsg=" + localizedMsg + "}";
    }
}
