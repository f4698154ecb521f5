package com.aliyun.iot.ilop.demo.page.device.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.aliyun.iot.aep.component.scan.IScanPlugin;
import com.aliyun.iot.ilop.demo.page.device.bind.BindAndUseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scan plugin for a device's QR code: takes text naming a productKey and deviceName (a JSON object
 * or a URL with those query parameters, optionally a token) and opens BindAndUseActivity for it.
 */
public class AddDeviceScanPlugin implements IScanPlugin {
    private final Activity activity;

    public AddDeviceScanPlugin(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onScanResult(Context context, String text) {
        if (text == null) return false;
        String productKey, deviceName, token;
        try {
            JSONObject json = new JSONObject(text);
            productKey = json.optString("productKey", null);
            deviceName = json.optString("deviceName", null);
            token = json.optString("token", null);
        } catch (JSONException e) {
            Uri uri = Uri.parse(text);
            if (uri.isOpaque()) return false;
            productKey = uri.getQueryParameter("productKey");
            deviceName = uri.getQueryParameter("deviceName");
            token = uri.getQueryParameter("token");
        }
        if (productKey == null || productKey.isEmpty() || deviceName == null || deviceName.isEmpty()) return false;
        activity.startActivity(new Intent(activity, BindAndUseActivity.class)
                .putExtra("productKey", productKey)
                .putExtra("deviceName", deviceName)
                .putExtra("token", token));
        return true;
    }
}
