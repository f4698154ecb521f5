/*
 * Lets the user pick Bluetooth control or Wi-Fi account control, and also shows the app version
 * and a privacy-policy link. The Bluetooth path first needs a location provider to be on and then
 * the location and Bluetooth permissions. Each missing requirement raises a dialog instead of
 * continuing, and only when both hold does it open ConnectTypeActivity. The Wi-Fi path reads the
 * stored credentials. With auto-login on, it logs in over HTTP, exchanges the returned code
 * through LoginBusiness.authCodeLogin and opens MainActivity; either failure sends the user to
 * MyLoginActivity. onCreate must run first, because it fills PERMISSIONS and builds the GPS dialog
 * that selectBLE uses.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bluetooth.NEWBLE.BlueWindowHint;
import bluetooth.NEWBLE.ConnectTypeActivity;
import bluetooth.NEWBLE.ServicePolicyInfoActivity;
import bluetooth.view.AreaAddWindowHint;

import com.aliyun.iot.aep.sdk.login.ILoginCallback;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;

import alterio.BaseActivity;
import alterio.MainActivity;
import alterio.accountInfo.MyLoginActivity;
import alterio.http.HttpHelperByUser;
import alterio.util.BaseVolume;

import util.GetPermissions;

public class SelectControlModeActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "SelectControlModeActivity";
    private LinearLayout rlBLE, rlWIFI;
    private TextView tvVersion, tvPrivacyPolicy;
    private BlueWindowHint permissionsDialog;
    AreaAddWindowHint areaAddWindowHint;
    /**
     * Set to the newest instance in onCreate and handed out by getInstance; it stays null until
     * the first onCreate.
     */
    private static SelectControlModeActivity selectControlModeActivity;
    /**
     * Starts at construction time, so onBackPressed measures its one-second window from creation
     * until the first back press resets it.
     */
    private long time = System.currentTimeMillis();

    public static SelectControlModeActivity getInstance() {
        return selectControlModeActivity;
    }

    /**
     * Filled in onCreate according to the API level, and read both by the permission checker and
     * by PermissionsActivity.
     */
    static String[] PERMISSIONS;
    /**
     * The same request code is passed both to the location-settings launch and to the permission
     * request.
     */
    private static final int REQUEST_CODE = 0;
    private GetPermissions getPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_control_mode);
        selectControlModeActivity = this;
        init();
        // From API 31 Bluetooth scanning, advertising and connecting are runtime permissions, so
        // they join the location pair; below 31 only location is requested.
        if (Build.VERSION.SDK_INT < 31) {
            PERMISSIONS = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        } else {
            PERMISSIONS = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
        }
        // Built after PERMISSIONS is assigned, because the checker is given the array chosen just
        // above.
        getPermissions = new GetPermissions(getApplication(), PERMISSIONS);
        // One GPS prompt is built here and reused by isOpenGPSServer; confirming it opens the
        // system location settings.
        areaAddWindowHint = new AreaAddWindowHint(mContext, R.style.dialog_style, mContext.getString(R.string.xitong_tishi),
                new AreaAddWindowHint.PeriodListener() {
                    @Override
                    public void refreshListener(String confirm) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                }, getString(R.string.kaiqi_gps), false);
    }

    private void init() {
        rlBLE = findViewById(R.id.rlBLE);
        rlBLE.setOnClickListener(this);
        rlWIFI = findViewById(R.id.rlWIFI);
        rlWIFI.setOnClickListener(this);
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        tvPrivacyPolicy.setOnClickListener(this);
        tvVersion = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvVersion);
        tvVersion.setText("V" + BaseVolume.INSTANCE.getVersion(mContext));
    }


    @Override
    public void onClick(View view) {
        // Routes each of the three registered views: Bluetooth to the checks in selectBLE, Wi-Fi
        // to the login flow, the underlined text to the policy page.
        switch (view.getId()) {
            case R.id.rlBLE:
                selectBLE();
                break;
            case R.id.rlWIFI:
                gotoLoginActivity();
                break;
            case R.id.tvPrivacyPolicy:
                startActivity(new Intent(SelectControlModeActivity.this, ServicePolicyInfoActivity.class));
                break;
        }
    }

    /**
     * Checks run in order: location first, then permissions, and each failure stops at its dialog.
     * ConnectTypeActivity opens only when both pass.
     */
    private void selectBLE() {
        //判断GPS服务是否打开，没有打开则弹窗提示
        if (!isOpenGPSServer())
            return;
        //判断权限是否已经获取
        if (areaAddWindowHint.isShowing()) {
            // Location is on by this point, so a GPS prompt still left on screen from an earlier
            // tap is closed.
            areaAddWindowHint.dismiss();
        }
        // The explanation dialog is shown only once. Confirm and cancel both store "1", and after
        // that, a tap while permissions are still missing offers the app's settings page.
        if (!getPermissions.checkPermissions()) {
            if (DemoApplication.getInstance().getValueBySharedPreferences("BLE_APPLICATION_RECORD").equals("1")) {
                gotoSetting();
            } else {
                permissionsDialog = new BlueWindowHint(mContext, R.style.dialog_style, getString(R.string.xitong_tishi),
                        new BlueWindowHint.PeriodListener() {
                            @Override
                            public void confirmListener() {
                                DemoApplication.getInstance().saveValueBySharedPreferences("BLE_APPLICATION_RECORD", "1");
                                startPermissionsActivity();
                            }

                            @Override
                            public void cancelListener() {
                                DemoApplication.getInstance().saveValueBySharedPreferences("BLE_APPLICATION_RECORD", "1");
                            }
                        }, getString(R.string.lanya_dingwei_quanxian), false);
                if (!permissionsDialog.isShowing()) {
                    permissionsDialog.show();
                }
            }
        } else {
            // Location is on and every permission in PERMISSIONS is granted, so Bluetooth
            // connection can start.
            Intent intent = new Intent(SelectControlModeActivity.this, ConnectTypeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Confirming opens the system page with this app's details, where the permissions can be
     * granted by hand; cancelling only closes the dialog.
     */
    private void gotoSetting() {
        permissionsDialog = new BlueWindowHint(mContext, R.style.dialog_style, getString(R.string.xitong_tishi),
                new BlueWindowHint.PeriodListener() {
                    @Override
                    public void confirmListener() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);//Settings.ACTION_APPLICATION_DETAILS_SETTINGS这个是安卓api提供的跳转到应用详情的方法
                        // The "package:" URI selects which app's details page the settings screen
                        // shows.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }

                    @Override
                    public void cancelListener() {
                    }
                }, getString(R.string.queshao_quanxian_tishi2), false);
        if (!permissionsDialog.isShowing()) {
            permissionsDialog.show();
        }
    }

    //打开权限申请页面
    private void startPermissionsActivity() {
        // Asks for the full PERMISSIONS array under REQUEST_CODE through PermissionsActivity.
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    private boolean isOpenGPSServer() {
        // Location counts as on when the GPS or the network provider is on; with both off the
        // prompt is shown.
        LocationManager locationManager = ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
        boolean gPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gPS || network) {
            return true;
        } else {
            // The back key and taps outside cannot dismiss the prompt, and its confirm button is
            // relabelled with the open-now text.
            areaAddWindowHint.setCanceledOnTouchOutside(false);
            areaAddWindowHint.setCancelable(false);
            areaAddWindowHint.setConfirmName(getString(R.string.liji_dakai));
            if (!areaAddWindowHint.isShowing()) {
                areaAddWindowHint.show();
            }
            return false;
        }
    }

    // 已保存账号且开启自动登录时直接登录，否则进入登录界面
    private void gotoLoginActivity() {
        Boolean autoLogin = DemoApplication.getInstance().getBooleanBySharedPreferences("SHARED_AUTO_LOGIN");
        String usercode = DemoApplication.getInstance().getValueBySharedPreferences("SHARED_USER_PHONE");
        String userpwd = DemoApplication.getInstance().getValueBySharedPreferences("SHARED_USER_PWD");

        // Automatic login needs all three values: the flag set and a non-empty phone and password.
        // If any is missing, the user goes straight to the login screen.
        if (autoLogin && !usercode.isEmpty() && !userpwd.isEmpty()) {
            HttpHelperByUser.getInstance().loginUser(DemoApplication.getInstance().getLanguage(),true, SelectControlModeActivity.this, usercode, userpwd, new HttpHelperByUser.HttpHelperCallBack() {
                @Override
                public void onSuccess(int posi, Object object) {
                    // The loading dialog covers only the second step, the auth-code exchange, and
                    // both of its callbacks dismiss it.
                    loadingDialog.showAndMsg(getString(R.string.zhengzai_yanzheng));
                    // The object returned by the HTTP login is turned into a string and passed on
                    // as the auth code.
                    LoginBusiness.authCodeLogin(object.toString(), new ILoginCallback() {
                        @Override
                        public void onLoginSuccess() {
                            loadingDialog.dismiss();
                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onLoginFailed(int i, String s) {
                            loadingDialog.dismiss();
                            // The error code and message are logged and also shown to the user,
                            // and then the manual login screen opens.
                            Log.e("MyLoginActivity", "authCodeLogin," + "code: " + i + ", str: " + s);
                            showToast("authCodeLogin," + "code: " + i + ", str: " + s);

                            Intent intent = new Intent(mContext, MyLoginActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                @Override
                public void onError(int posi, String error) {
                    String networkError = getString(R.string.wangluo_yichang);
                    // A null error falls back to the network-error text, so the toast reads as the
                    // posi value, a colon and then the message.
                    if (null == error) {
                        error = networkError;
                    }
                    showToast(posi + ":" + error);

                    Intent intent = new Intent(mContext, MyLoginActivity.class);
                    startActivity(intent);
                }

            });
        } else {
            Intent intent = new Intent(SelectControlModeActivity.this, MyLoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // The first press shows the press-again toast and sets time. A second press 600 ms later
        // gives 600, which is not above 1000, so the activity closes. A press 1500 ms later shows
        // the toast again and resets the window.
        if ((System.currentTimeMillis() - time) > 1000) {
            time = System.currentTimeMillis();
            Toast.makeText(SelectControlModeActivity.this, getString(R.string.zaici_tuichu), Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The inherited loading dialog may still be showing if the auth-code login is in progress,
        // so it is dismissed here to avoid leaking its window.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
