/*
 * Sends a bind request for a 4G device whose name the user types or receives from a QR scan, then
 * shows the outcome on ConfigResultActivity. The device name field is filled by hand or by a
 * "SCAN_QR_4G" broadcast that arrives while the screen is alive. Scanning first passes a
 * permission check that prompts only once. The next-step button starts bindDeviceInternal, which
 * sends the request through the IoT API client. On a transport failure it retries, using the
 * iFirstBind counter, up to three attempts in all. Both success and final failure go through
 * configResultDialog, which passes the result on as intent extras.
 */
package bluetooth.wifiActivity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import bluetooth.NEWBLE.BaseActivity;
import bluetooth.NEWBLE.BlueWindowHint;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.PermissionsActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import alterio.network.ConfigResultActivity;
import alterio.zxing.CaptureActivity;

import util.GetPermissions;

public class WIFI4GAddDeviceActivity extends BaseActivity implements View.OnClickListener{

    private String TAG = "WIFI4GAddDeviceActivity";

    private ImageView imgBack;
    private EditText etDeviceID;
    private ImageView imgScanQR;
    private Button btnAddStep;

    private static final int REQUEST_CODE = 0;
    /**
     * Assigned in onCreate, wrapped by getPermissions4G there, and later handed to
     * PermissionsActivity by the scan dialog's confirm action.
     */
    static String[] PERMISSIONS4G;
    private BlueWindowHint permissionsDialog4G;
    private GetPermissions getPermissions4G;

    /**
     * Copies the "scan" extra of a SCAN_QR_4G broadcast into the device name field, replacing
     * anything typed; the user can still edit it before pressing next.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("SCAN_QR_4G")) {
                String strScan = intent.getStringExtra("scan");
                etDeviceID.setText(strScan);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_4g_add_device);

        // init must run before bindReceiver, because a received broadcast writes into etDeviceID,
        // which init looks up.
        init();

        // 1.初始化权限
        PERMISSIONS4G = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        getPermissions4G = new GetPermissions(getApplication(), PERMISSIONS4G);

        bindReceiver();
    }

    private void bindReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SCAN_QR_4G");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver; it stays
        // registered until onDestroy.
        mContext.registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
    }

    private void init() {
        imgBack = (ImageView) findViewById(com.inuker.bluetooth.junhengbao.R.id.imgBack);
        imgBack.setOnClickListener(this);
        etDeviceID = (EditText) findViewById(R.id.etDeviceID);
        imgScanQR = (ImageView) findViewById(R.id.imgScanQR);
        imgScanQR.setOnClickListener(this);
        btnAddStep = (Button) findViewById(R.id.btnAddStep);
        btnAddStep.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.inuker.bluetooth.junhengbao.R.id.imgBack:
                finish();
                break;
            case R.id.imgScanQR:
                scanQR();
                break;
            case R.id.btnAddStep://下一步
                // The empty check looks at the raw text, while the bind call below sends the
                // trimmed text.
                if (etDeviceID.getText().toString().equals("")) {
                    showToast(getString(R.string.shebei_id_buneng_kong));
                } else {
                    // Resets the attempt budget on every press, so a new bind gets its full three
                    // tries even after an earlier press used them up.
                    iFirstBind = 3;
                    bindDeviceInternal("a1tL1peZPEG", etDeviceID.getText().toString().trim());
                }
                break;
        }
    }

    private void scanQR() {
        // With permissions granted the scanner opens at once; otherwise the user is either asked
        // once through a dialog or only warned with a toast.
        if (!getPermissions4G.checkPermissions()) {
            String bleApplicationRecord = DemoApplication.getInstance().getValueBySharedPreferences("BLE_APPLICATION_RECORD_4G");
            // The flag becomes "1" as soon as the dialog below is answered either way, so every
            // later scan without permission only shows the queshao_quanxian_tishi_4g toast instead
            // of asking again.
            if (bleApplicationRecord.equals("1")) {//当APP第N次索要权限时，动态处理（N>1）
                showToast(getString(R.string.queshao_quanxian_tishi_4g));
            } else {//首次请求权限时，会走该逻辑，返回值为false，说明没有获取到权限
                permissionsDialog4G = new BlueWindowHint(mContext, R.style.dialog_style, getString(R.string.xitong_tishi), new BlueWindowHint.PeriodListener() {
                    @Override
                    public void confirmListener() {
                        DemoApplication.getInstance().saveValueBySharedPreferences("BLE_APPLICATION_RECORD_4G", "1");
                        startPermissionsActivity(PERMISSIONS4G);
                    }

                    @Override
                    public void cancelListener() {
                        DemoApplication.getInstance().saveValueBySharedPreferences("BLE_APPLICATION_RECORD_4G", "1");
                    }
                }, getString(R.string.queshao_quanxian_tishi_4g), false);
                // The dialog object is created fresh on each call, so this check only guards
                // against showing the same instance twice.
                if (!permissionsDialog4G.isShowing()) {
                    permissionsDialog4G.show();
                }
            }
        } else {
            startActivity(new Intent(this, CaptureActivity.class));
        }
    }

    private void startPermissionsActivity(String[] permission) {
        // Hands the permission array and REQUEST_CODE to PermissionsActivity, which is started for
        // a result from this activity.
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, permission);
    }

    private int iFirstBind = 3;//调用三次绑定接口
    private void bindDeviceInternal(final String strPK, final String strDN) {
        // Shown only if not already up, since each retry calls this method again while the dialog
        // from the first attempt is still showing.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        loadingDialog.updateStatusText(getString(R.string.banding_shebei));

        // Decremented before sending: starting from 3, the first attempt leaves 2, the second 1
        // and the third 0.
        iFirstBind--;

        //接口请求参数
        final Map<String, Object> params = new HashMap<>();
        params.put("productKey", strPK);
        params.put("deviceName", strDN);

        //新建一个请求
        final IoTRequest request = new IoTRequestBuilder()
                .
                        setPath("/awss/time/window/user/bind")
                .
                        setApiVersion("1.0.8")
                .
                        setAuthType("iotAuth")
                .
                        setParams(params)
                .
                        build();

        //发送请求
        new IoTAPIClientFactory().
                getClient().
                send(request, new IoTCallback() {
                    @Override
                    public void onFailure(IoTRequest ioTRequest, Exception e) {
                        // 请求失败
                        Log.e("bind++", "onFailure:" + e.getMessage());
                        // Only transport failures retry. After the first and second attempts the
                        // counter is 2 and 1, so each schedules another call 3000 ms later on
                        // mHandler; at 0 the third failure ends the chain.
                        if (iFirstBind > 0) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("bind++", "绑定失败，再试一次！");
                                    bindDeviceInternal(strPK, strDN);
                                }
                            }, 3000);
                        } else {
                            // Dismisses the loading dialog and opens the result screen on the UI
                            // thread, with the exception message and its hash code standing in for
                            // a server code.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    configResultDialog(false, e.getMessage(), e.hashCode() + "");
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(IoTRequest ioTRequest, final IoTResponse ioTResponse) {
                        Log.e("bind++", "onResponse:" + ioTResponse.toString());
                        // A reply with a non-200 code is final and is not retried, however many
                        // attempts remain.
                        if (200 != ioTResponse.getCode()) {
                            // 请求异常终止
                            Log.e("bind++", "onResponse error:" + ioTResponse.getCode() + "," + ioTResponse.getLocalizedMsg());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    configResultDialog(false, ioTResponse.getLocalizedMsg(), ioTResponse.getCode() + "");
                                }
                            });
                        } else {
                            // 绑定成功
                            JSONObject jsonObject = (JSONObject) ioTResponse.getData();
                            // optString returns an empty string when the key is absent, so a reply
                            // without iotId still counts as a success with an empty id.
                            final String iotId = jsonObject.optString("iotId");
                            final String categoryKey = jsonObject.optString("categoryKey");
                            final String pageRouterUrl = jsonObject.optString("pageRouterUrl");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The iotId travels as failOrSuccessMsg, which
                                    // configResultDialog puts in the strIotId extra; this activity
                                    // then closes.
                                    configResultDialog(true, iotId, "");
                                    finish();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Both branches carry isBindSuccess, deviceType "4g" and the field's current untrimmed text as
     * strDevID; success adds strIotId, while failure adds strFailCode and strFailMsg.
     */
    private void configResultDialog(Boolean isBindSuccess, String failOrSuccessMsg, String strFailCode) {
        if (isBindSuccess) {
            startActivity(new Intent(mContext, ConfigResultActivity.class)
                    .putExtra("isBindSuccess", isBindSuccess)
                    .putExtra("strDevID", etDeviceID.getText().toString())
                    .putExtra("strIotId", failOrSuccessMsg)
                    .putExtra("deviceType", "4g"));
        } else {
            startActivity(new Intent(mContext, ConfigResultActivity.class)
                    .putExtra("isBindSuccess", isBindSuccess)
                    .putExtra("strFailCode", strFailCode)
                    .putExtra("strFailMsg", failOrSuccessMsg)
                    .putExtra("deviceType", "4g")
                    .putExtra("strDevID", etDeviceID.getText().toString()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in bindReceiver during onCreate.
        unregisterReceiver(broadcastReceiver);
    }
}
