// Stand-in for the Aliyun IoT API client's request scheme enum (com.aliyun.iot.aep.sdk.apiclient).
package com.aliyun.iot.aep.sdk.apiclient.emuns;

public enum Scheme {
    HTTPS
}
