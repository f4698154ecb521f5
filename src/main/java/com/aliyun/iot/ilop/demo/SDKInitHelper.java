/*
 * Passes the Application straight to IoTSmart.init; all setup is the SDK's own, and none is
 * configured here.
 */
package com.aliyun.iot.ilop.demo;

import android.app.Application;

import com.aliyun.iot.aep.sdk.IoTSmart;

/**
 * Starts the cloud IoT SDK for the app: the API client, account and push channel come up with it.
 */
public class SDKInitHelper {
    public static void init(Application app) {
        IoTSmart.init(app);
    }
}
