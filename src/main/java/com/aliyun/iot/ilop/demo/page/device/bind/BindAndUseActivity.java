/*
 * onCreate reads the three extras, fills the two labels, wires the button to bind and starts the
 * first attempt itself. bind sends one HTTPS request through the SDK client, and both callbacks
 * move to the UI thread before they touch views. Success broadcasts inside this package and closes
 * the screen. Every failure path ends in showFailure, which re-enables the button for the next
 * attempt.
 */
package com.aliyun.iot.ilop.demo.page.device.bind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.demo.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a provisioned device (extras productKey, deviceName, token) to the signed-in account.
 * Shows the device, binds on open; on success tells the home screen (BIND_DEV_SUCCESS) and closes,
 * on failure shows why and offers to bind again.
 */
public class BindAndUseActivity extends Activity {
    /**
     * Read once in onCreate and reused by every retry; a missing extra leaves its field null.
     */
    private String productKey, deviceName, token;
    private TextView tvBindState;
    private Button btnBind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_and_use);
        productKey = getIntent().getStringExtra("productKey");
        deviceName = getIntent().getStringExtra("deviceName");
        token = getIntent().getStringExtra("token");
        ((TextView) findViewById(R.id.tvBindProductKey)).setText(getString(R.string.bind_product_key, productKey));
        ((TextView) findViewById(R.id.tvBindDeviceName)).setText(getString(R.string.bind_device_name, deviceName));
        tvBindState = findViewById(R.id.tvBindState);
        btnBind = findViewById(R.id.btnBind);
        btnBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
        bind();
    }

    private void bind() {
        // Disabled first, so a second request cannot start while this one is pending; only
        // showFailure turns it back on.
        btnBind.setEnabled(false);
        tvBindState.setText(R.string.bind_binding);
        Map<String, Object> params = new HashMap<>();
        params.put("productKey", productKey);
        params.put("deviceName", deviceName);
        // token is optional: when the extra is absent, the key is left out of the request rather
        // than sent as null.
        if (token != null) params.put("token", token);
        IoTRequest request = new IoTRequestBuilder()
                .setPath("/awss/time/window/user/bind")
                .setScheme(Scheme.HTTPS)
                .setApiVersion("1.0.8")
                .setAuthType("iotAuth")
                .setParams(params)
                .build();
        // The callbacks may arrive off the UI thread, so each one posts its work with
        // runOnUiThread before it touches views.
        new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest request, final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFailure(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(IoTRequest request, final IoTResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only code 200 counts as bound; any other code shows the code followed by
                        // the server's localized message.
                        if (response.getCode() != 200) {
                            showFailure(response.getCode() + ": " + response.getLocalizedMsg());
                            return;
                        }
                        tvBindState.setText(R.string.bind_success);
                        // setPackage limits delivery to this app's own receivers.
                        sendBroadcast(new Intent("BIND_DEV_SUCCESS").setPackage(getPackageName()));
                        // The button stays disabled on success, because the screen closes.
                        finish();
                    }
                });
            }
        });
    }

    private void showFailure(String why) {
        tvBindState.setText(getString(R.string.bind_failed, why));
        btnBind.setEnabled(true);
    }
}
