/*
 * Runs the main two-tab screen (home and my-self pages) with a side drawer, and ties account
 * actions to network calls. onCreate applies the saved theme and builds the tab bar. It then
 * registers a scan plugin, asks for coarse location when it is missing, subscribes to EventBus and
 * to a local push-message broadcast, fetches the newest app version info and binds the drawer
 * views. Logout and account deletion each sit behind a confirmation dialog; on success both clear
 * the auto-login flag and open the login screen. onDestroy undoes the receiver, EventBus and
 * scan-plugin registrations made in onCreate.
 */
package alterio;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bluetooth.NEWBLE.ServicePolicyInfoActivity;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.component.scan.ScanManager;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClient;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.bean.DeviceInfoBean;
import com.aliyun.iot.ilop.demo.page.device.bind.BindAndUseActivity;
import com.aliyun.iot.ilop.demo.page.device.scan.AddDeviceScanPlugin;
import com.aliyun.iot.ilop.demo.page.ilopmain.DefaultFragmentTabAdapter;
import com.aliyun.iot.ilop.demo.page.ilopmain.MyFragmentTabLayout;
import com.aliyun.iot.ilop.demo.page.ilopmain.SelectControlModeActivity;
import com.aliyun.iot.ilop.demo.utils.PermissionPageUtils;
import com.smartIPandeInfo.data.MessageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import alterio.accountInfo.MyLoginActivity;
import alterio.data.ResultBuildFloorInfo;
import alterio.data.ResultProjectInfo;
import alterio.data.ResultUnitInfo;
import alterio.http.HttpHelperByUser;
import alterio.http.NewAppInfoCache;
import alterio.myView.AreaAddWindowAddDevice;
import alterio.myView.AreaAddWindowHint;
import alterio.util.BaseVolume;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code sent with the coarse-location permission request in requestLocation.
     */
    public static final int REQUEST_PERMISSION = 2;


    /**
     * Static handle returned by getInstance; it is assigned in onCreate, so it holds the most
     * recently created instance and is null until then.
     */
    private static MainActivity mainActivity;


    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    private String TAG = "MainActivity";
    private MyFragmentTabLayout fragmentTabHost;
    /**
     * The fragment, label and icon arrays are parallel: index i of each describes tab i, with 0
     * the home tab and 1 the my-self tab. They must keep the same length and order.
     */
    private Class[] fragmentClass = new Class[]{HomeFragment.class, MySelfFragment.class};
    private String[] textViewArray = new String[]{"首页", "我的"};
    private Integer[] drawables = new Integer[]{R.drawable.tab_home_btn, R.drawable.tab_my_btn};

    /**
     * Position of the last clicked tab; 0 means the home tab.
     */
    private int iNowShowPager = 0;

    private File newIconFile = null;
    /**
     * Public selection state for project, building, floor and unit; this class only declares these
     * fields and never reads or writes them.
     */
    public ResultProjectInfo.DataBean nowSelectProjectInfo = null;
    public ResultBuildFloorInfo.DataBean nowSelectBuildInfo = null;
    public ResultBuildFloorInfo.DataBean.FloorlistBean nowSelectFloorInfo = null;
    public ResultUnitInfo.DataBean nowSelectUnitInfo = null;
    private long time = System.currentTimeMillis();

    /**
     * Returns null until the first onCreate has run.
     */
    public static MainActivity getInstance() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ILOP配置变色功能
        int style = DemoApplication.getInstance().getStyleBySharedPreferences("selectTheme");
        // The theme must be set before setContentView so the inflated layout picks up the saved
        // style.
        setTheme(style);

        // requestWindowFeature has to come before setContentView; Android rejects it once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Assigned before getNewAPPInfo runs, because that method passes this static field to the
        // HTTP helper as its activity.
        mainActivity = this;
        //这个是现在主页
        fragmentTabHost = findViewById(R.id.tab_layout);

        // The adapter is built from the three parallel arrays. Each createView call appends that
        // tab's red-dot view to tvRedIconList, so when tabs are created in position order, list
        // index 1 is the my-self tab's dot that getNewAPPInfo toggles.
        fragmentTabHost.init(getSupportFragmentManager()).setFragmentTabLayoutAdapter(new DefaultFragmentTabAdapter(Arrays.asList(fragmentClass), Arrays.asList(textViewArray), Arrays.asList(drawables)) {
            @Override
            public View createView(int position) {
                View view;
                // Inflated with a null parent; the tab layout attaches the returned view itself.
                view = LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_item, null);
                ImageView img = view.findViewById(R.id.img);
                img.setImageResource(drawables[position]);
                TextView tab_text = view.findViewById(R.id.tab_text);
                tab_text.setText(textViewArray[position]);
                TextView tvRedIcon = view.findViewById(R.id.tvRedIcon);
                // Every dot starts hidden and is shown only when getNewAPPInfo finds a newer
                // version.
                tvRedIcon.setVisibility(View.GONE);
                tvRedIconList.add(tvRedIcon);
                return view;
            }

            @Override
            public void onClick(int position) {
                ALog.d(TAG, "onClick:" + position);

                iNowShowPager = position;
                // Selecting the home tab reloads its device list through the HomeFragment
                // singleton; selecting the my-self tab only records the position.
                if (iNowShowPager == 0) {
                    HomeFragment.Companion.getInstance().initDeviceList();
                }
            }
        }).creat();


        //扫码添加设备
        ScanManager.getInstance().registerPlugin("AddDeviceScanPlugin", new AddDeviceScanPlugin(this));


        //  这里样本动态申请权限   -> 跟据场景自己正常处理
        //Android9.0使用蓝牙权限，需要判断位置权限是否打开
        if (!MainActivity.checkLocationCompetence(this)) {
            //申请权限
            requestLocation(this);
        }

        // 这个 EventBus 是接收通知的
        EventBus.getDefault().register(this);
        // The filter admits a single action, so the receiver only ever sees the push-message
        // broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Receive_JPush_New_Message");
        // RECEIVER_NOT_EXPORTED stops other apps from delivering broadcasts to this receiver. The
        // registration must be paired with the unregisterReceiver call in onDestroy.
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        //获取APP新Version 信息
        getNewAPPInfo();

        //初始化
        init();
    }

    /**
     * 接收通知的
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (strAction.equalsIgnoreCase("Receive_JPush_New_Message")) {
                // A missing extra defaults to type 1, which is ignored. Only type 2 (account
                // signed in on another phone) opens a dialog, whose confirm button logs out
                // through logoutHttp.
                int iReceivePushType = intent.getIntExtra("Push_Message_Type", 1);
                if (iReceivePushType == 2) {
                    //表示别处登录
                    showDialog(getString(R.string.zhanghao_zai_qita_shouji_denglu), new AreaAddWindowHint.PeriodListener() {
                        @Override
                        public void refreshListener(String sIp) {
                            logoutHttp();
                        }

                        @Override
                        public void cancelListener() {
                        }
                    }, true);
                }
            }
        }
    };


    private DrawerLayout drawer;
    private TextView tvVersion;
    private TextView tvTuiChu;
    private TextView tvUserNick;
    private LinearLayout llPrivacyAgreement;
    private LinearLayout llChangeMode;
    private TextView tvZhuXiao;
    private ImageView imgMenu;


    private void init() {
        drawer = findViewById(R.id.drawer_layout);
        tvVersion = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvVersion);
        // Shows the installed version with a "V" prefix, e.g. version 1.2.3 appears as V1.2.3.
        tvVersion.setText("V" + BaseVolume.INSTANCE.getVersion(mContext));
        tvTuiChu = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvTuiChu);
        tvTuiChu.setOnClickListener(this);
        tvZhuXiao = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvZhuXiao);
        tvZhuXiao.setOnClickListener(this);


        tvUserNick = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvUserNick);
        // Picks the drawer's user label in a fixed order: email if non-empty, else phone, else
        // nickname. For example, with an empty email and a set phone, the phone is shown.
        if (!TextUtils.isEmpty(LoginBusiness.getUserInfo().userEmail)) {
            tvUserNick.setText(LoginBusiness.getUserInfo().userEmail);
        } else if (!TextUtils.isEmpty(LoginBusiness.getUserInfo().userPhone)) {
            tvUserNick.setText(LoginBusiness.getUserInfo().userPhone);
        } else {
            tvUserNick.setText(LoginBusiness.getUserInfo().userNick);
        }
        Log.e(TAG, "init: 用户邮箱" + LoginBusiness.getUserInfo().userEmail + "    用户手机" + LoginBusiness.getUserInfo().userPhone);
        llPrivacyAgreement = findViewById(R.id.llPrivacyAgreement);
        llPrivacyAgreement.setOnClickListener(this);
        llChangeMode = findViewById(R.id.llChangeMode);
        llChangeMode.setOnClickListener(this);
        imgMenu = findViewById(R.id.imgMenu);
        imgMenu.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Dispatches clicks by view id; the listeners are the ones attached in init.
        switch (view.getId()) {
            case R.id.imgMenu:
                drawer.openDrawer(Gravity.LEFT);
                break;
            case R.id.llChangeMode:
                Intent intent = new Intent(this, SelectControlModeActivity.class);
                startActivity(intent);
                // The activity finishes after opening mode selection, so back does not return to
                // this screen.
                finish();
                break;
            case R.id.llPrivacyAgreement:
                Intent startService = new Intent(MainActivity.this, ServicePolicyInfoActivity.class);
                startActivity(startService);
                break;
            case com.inuker.bluetooth.junhengbao.R.id.tvTuiChu:
                // Logout asks for confirmation first; only the confirm button reaches logoutHttp,
                // and cancel leaves the session untouched.
                new AreaAddWindowHint(mContext, R.style.ASlideDialog, getString(R.string.xitong_tishi),
                        new AreaAddWindowHint.PeriodListener() {
                            @Override
                            public void refreshListener(String sIp) {

                                logoutHttp();
                            }

                            @Override
                            public void cancelListener() {

                            }
                        }, getString(R.string.shifou_queding_tuichu_denglu)).show();
                break;
            case com.inuker.bluetooth.junhengbao.R.id.tvZhuXiao:
                // Account deletion also needs confirmation; confirming runs the two-step deletion
                // in deleteHttp.
                new AreaAddWindowHint(mContext, R.style.ASlideDialog, getString(R.string.xitong_tishi),
                        new AreaAddWindowHint.PeriodListener() {
                            @Override
                            public void refreshListener(String sIp) {

                                deleteHttp();
                            }

                            @Override
                            public void cancelListener() {

                            }
                        }, getString(R.string.zhuxiao_zhanghao_shifou_zhuxiao)).show();
                break;
        }
    }


    /**
     * 存放 tvRedIconList
     */
    private ArrayList<TextView> tvRedIconList = new ArrayList<>();


    /**
     * 获取新的APP -信息
     */
    private void getNewAPPInfo() {
        HttpHelperByUser.getInstance().getAPPVersionByService(mainActivity, new HttpHelperByUser.HttpHelperCallBack() {
            @Override
            public void onSuccess(int iReqTAG, Object object) {

                // A null result returns without touching the red dot.
                if (object == null) {
                    return;
                }

                NewAppInfoCache mNewAppInfoCache = (NewAppInfoCache) object;
                String lowerVersion = BaseVolume.INSTANCE.getVersion(mContext);
                // contrastVersion compares the installed version with the server's; true means an
                // update is available and lights the my-self tab's dot.
                boolean isCanUpdate = BaseVolume.INSTANCE.contrastVersion(lowerVersion, mNewAppInfoCache.getVersionInfo());
                if (isCanUpdate) {
                    //显示小红点
                    tvRedIconList.get(1).setVisibility(View.VISIBLE);
                } else {
                    //隐藏小红点
                    tvRedIconList.get(1).setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int iReqTAG, String strInfo) {

                // On failure only a log line is written, so the dot keeps whatever state it
                // already had.
                Log.e(TAG, "onError: 获取APP信息失败:" + strInfo);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();


    }


    /**
     * 登出操作
     */
    private void logoutHttp() {

        // Server-side logout. On success, auto-login is switched off so the next launch shows the
        // login screen, then the login screen opens and this activity finishes. Failure shows
        // "code : message", e.g. tag 3 with "timeout" gives "3 : timeout".
        HttpHelperByUser.getInstance().logoutUser(DemoApplication.getInstance().getLanguage(), this, new HttpHelperByUser.HttpHelperCallBack() {
            @Override
            public void onSuccess(int iReqTAG, Object object) {
                DemoApplication.getInstance().saveBooleanBySharedPreferences("SHARED_AUTO_LOGIN", false);
                Intent update = new Intent(mContext, MyLoginActivity.class);
                startActivity(update);
                finish();
            }

            @Override
            public void onError(int iReqTAG, String strInfo) {
                String sHint = iReqTAG + " : " + strInfo;
                Toast.makeText(mContext, sHint, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * 注销这个用户用的
     */
    private void deleteHttp() {
        // Deletion runs in two steps: unregister the account on the IoT platform, then delete the
        // user on the app server through HttpHelperByUser. The unregister request carries no
        // parameters.
        IoTRequest ioTRequest = new IoTRequestBuilder()
                .setPath("/account/unregister").setApiVersion("1.0.6")
                .setScheme(Scheme.HTTPS)
                .setAuthType("iotAuth")
                .setParams(null).build();
        IoTAPIClient ioTAPIClient = new IoTAPIClientFactory().getClient();

        ioTAPIClient.send(ioTRequest, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest ioRequest, Exception e) {
                // The SDK callback is posted through mHandler so the toast is shown from that
                // handler's thread, not from the callback thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(IoTRequest ioRequest, IoTResponse ioTResponse) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // DeleteUser runs only once /account/unregister answers 200; another code
                        // is shown, as a transport failure is, and the account stays.
                        if (ioTResponse.getCode() != 200) {
                            Toast.makeText(getApplicationContext(), ioTResponse.getLocalizedMsg(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        HttpHelperByUser.getInstance().DeleteUser(DemoApplication.getInstance().getLanguage(), (BaseActivity) mContext, new HttpHelperByUser.HttpHelperCallBack() {
                            @Override
                            public void onSuccess(int iReqTAG, Object object) {
                                DemoApplication.getInstance().saveBooleanBySharedPreferences("SHARED_AUTO_LOGIN", false);
                                Intent update = new Intent(mContext, MyLoginActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the whole task, so back cannot
                                // reach any screen of the deleted account. Logout, by contrast,
                                // only finishes this activity.
                                update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(update);
                                finish();
                            }

                            @Override
                            public void onError(int iReqTAG, String strInfo) {
                                String sHint = iReqTAG + " : " + strInfo;
                                Toast.makeText(mContext, sHint, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Delivered on the main thread because of ThreadMode.MAIN, and only while registered, i.e.
     * between onCreate and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessageInfo(MessageInfo messageInfo) {
        //通知
        int iCode = messageInfo.getICode();
        // Only codes 1 and 4 are matched; any other code falls through with no effect.
        if (iCode == 1) {

        } else if (iCode == 4) { //设置修改通知

            //得到UUID
            String strUUID = messageInfo.getAnyInfo().toString();

        }
    }


    /**
     * 根据用户从阿里服务器拿到设备列表
     * <p>
     * 获取用户绑定的设备列表
     */
    private void getDeviceInfoListByALi() {
        // The request sends an empty parameter map.
        Map<String, Object> params = new HashMap<>();
        IoTRequest ioTRequest = new IoTRequestBuilder()
                .setPath("/uc/listBindingByAccount").setScheme(Scheme.HTTPS).setApiVersion("1.0.2")
                .setAuthType("iotAuth")
                .setParams(params).build();

        IoTAPIClient ioTAPIClient = new IoTAPIClientFactory().getClient();
        ioTAPIClient.send(ioTRequest, new IoTCallback() {
            @Override
            public void onFailure(final IoTRequest request, final Exception e) {
                com.aliyun.iot.aep.sdk.log.ALog.d(TAG, "onFailure");
                showToast(e.getMessage());
            }

            @Override
            public void onResponse(final IoTRequest request, final IoTResponse response) {
                int code = response.getCode();
                String localizedMsg = response.getLocalizedMsg();
                // Any code other than 200 shows the server's localized message and stops.
                if (code != 200) {
                    showToast(localizedMsg);
                    return;
                }
                Object data = response.getData();
                // The payload must be an org.json JSONObject; any other type returns silently.
                if (null == data || !(data instanceof JSONObject)) {
                    return;
                }

                try {
                    JSONObject object = (JSONObject) data;
                    // getJSONArray throws if the "data" key is missing; the catch below logs that,
                    // as it does any parse failure.
                    JSONArray itemsArray = object.getJSONArray("data");
                    Log.e("MainActivity", "从服务端拿到的数据信息：" + itemsArray);
                    // The array's JSON text is re-parsed by fastjson into beans; a null result
                    // means the account has no bound devices.
                    List<DeviceInfoBean> deviceInfoBeanList = JSON.parseArray(itemsArray.toString(), DeviceInfoBean.class);
                    if (deviceInfoBeanList == null) {//如果用户没绑定设备
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes each registration from onCreate. The plugin name must match the string used in
        // registerPlugin, or the scan plugin stays registered.
        unregisterReceiver(receiver);
        //去掉 EventBus 通知
        EventBus.getDefault().unregister(this);

        ScanManager.getInstance().unRegisterPlugin("AddDeviceScanPlugin");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //扫码回调
        if (requestCode == 1) {
            Log.d(TAG, "onActivityResult");
            if (data != null && data.getStringExtra("productKey") != null) {
                Bundle bundle = new Bundle();
                bundle.putString("productKey", data.getStringExtra("productKey"));
                bundle.putString("deviceName", data.getStringExtra("deviceName"));
                bundle.putString("token", data.getStringExtra("token"));
                //跳转到配网界面
                Intent intent = new Intent(MainActivity.this, BindAndUseActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }


    /*
     *自动申请位置权限
     *
     * @param activity 传入activity
     */
    private void requestLocation(Activity activity) {
        // Does nothing for a null or finishing activity.
        if (activity != null) {
            if (activity.isFinishing()){
                return;
            }
            // From API 23 the permission is requested at runtime with REQUEST_PERMISSION. Older
            // systems open a permission settings page instead, and any exception from that is only
            // logged.
            if (Build.VERSION.SDK_INT >= 23) {
                //申请定位权限
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_PERMISSION);
            } else {
                //6.0以下跳转到系统的打开位置页面
                try {
                    PermissionPageUtils permissionPageUtils = new PermissionPageUtils(activity);
                    permissionPageUtils.jumpPermissionPage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 检测是否获取蓝牙需要的位置权限 判断位置权限是否开启
     */
    public static boolean checkLocationCompetence(Context mContext) {
        // Below API 23 the install-time grant is read from PackageManager; from API 23
        // checkSelfPermission reports the runtime state. Either way the result is true only when
        // ACCESS_COARSE_LOCATION is granted.
        boolean flag = false;
        if (Build.VERSION.SDK_INT < 23) {
            //6.0以下的系统没有动态权限，直接查询安装时授予的权限
            PackageManager pm = mContext.getPackageManager();
            boolean permission = (PackageManager.PERMISSION_GRANTED ==
                    pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", mContext.getPackageName()));
            if (permission) {
                flag = true;//有定位权限
            } else {
                flag = false;//没有定位权限
            }
        } else {
            int localtion = ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            return localtion == PackageManager.PERMISSION_GRANTED;
        }
        return flag;
    }


    /**
     * 检测是否打开状态栏的通知权限
     */
    private void CheckNotifySetting() {
        // When notifications are enabled, device model, SDK, release and package are only logged.
        // When they are off, a dialog offers to open the settings.
        boolean CheckResult = NotificationManagerCompat.from(this).areNotificationsEnabled();// 此处传入context
        String strBaseInfo = "手机型号:" + android.os.Build.MODEL
                + "\nSDK版本:" + android.os.Build.VERSION.SDK
                + "\n系统版本:" + Build.VERSION.RELEASE
                + "\n软件包名:" + getPackageName();
        if (CheckResult) {
            //已经打开
            String strInfo = "通知权限已经被打开" + "\n" + strBaseInfo;
            Log.e(TAG, strInfo);
        } else {
            //没有打开
            String strInfo = "还没有开启通知权限，点击去开启！！！";
            Log.e(TAG, strInfo);
            ShowOpenNotification("为了能及时接收信息，请打开通知权限！");
        }
    }


    private void ShowOpenNotification(String sHint) {

        showDialog(sHint, new AreaAddWindowHint.PeriodListener() {

                    @Override
                    public void refreshListener(String sIp) {


                        // First tries the per-app notification settings screen, passing the
                        // package and uid under both the platform extra names and the older
                        // "app_package"/"app_uid" names.
                        try {
                            // Android8.0开始
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                            intent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
                            intent.putExtra("app_package", getPackageName());
                            intent.putExtra("app_uid", getApplicationInfo().uid);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();

                            // If the first intent throws, for example because no activity handles
                            // it, the general app-details settings page for this package opens
                            // instead.
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }

                    }

                    @Override
                    public void cancelListener() {

                    }
                }, true, "",
                "立即打开");

    }

    /**
     * The parameter mContext shadows the inherited field, so the intent below uses the caller's
     * context.
     */
    public void showAreaAddWindowAddDevice(final Context mContext) {


        AreaAddWindowAddDevice areaAddWindowAdd = new AreaAddWindowAddDevice(mContext, R.style.ASlideDialog,
                getString(R.string.shebei_kongzhi_quanxian_diushi),
                new AreaAddWindowAddDevice.PeriodListener() {
                    @Override
                    public void refreshListener() {
                        Intent intent = new Intent(mContext, MainActivity.class);
                        // CLEAR_TOP removes every activity above an existing MainActivity in the
                        // task. Without SINGLE_TOP, that existing instance is also finished and
                        // created anew.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                    @Override
                    public void cancelListener() {

                    }
                }, true, "", "");
        areaAddWindowAdd.show();
    }
}
