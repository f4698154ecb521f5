/*
 * Boots the app's SDKs in the main process and turns messages pushed down the IoT mobile channel
 * into EventBus posts and app-local broadcasts. Each downstream payload is matched by substring,
 * in a fixed order, to one handler. Outgoing commands are built from beans or JSONObjects and
 * written through a fresh PanelDevice each time. One command at a time can be resent three times,
 * five seconds apart, and a scheduled timeout broadcast follows. The class also keeps a per-device
 * hex frame buffer that feeds DataAnalysisHelper, delays non-1 online status reports by ten
 * seconds, and wraps SharedPreferences and BLE scanning, both of which need onCreate or
 * initBLEClass to run first.
 */
package com.aliyun.iot.ilop.demo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import bluetooth.bean.OTAReportInfo;
import bluetooth.data.AliResultData;
import bluetooth.data.DevModelInfo;
import bluetooth.data.MessgageouerEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.openaccount.ConfigManager;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileConnectListener;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileDownstreamListener;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileConnectState;
import com.aliyun.alink.linksdk.tmp.device.panel.PanelDevice;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelCallback;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.iot.aep.component.router.IUrlHandler;
import com.aliyun.iot.aep.component.scan.ScanManager;
import com.aliyun.iot.aep.routerexternal.RouterExternal;
import com.aliyun.iot.aep.sdk.IoTSmart;
import com.aliyun.iot.aep.sdk.framework.AApplication;
import com.aliyun.iot.aep.sdk.framework.bundle.BundleManager;
import com.aliyun.iot.aep.sdk.framework.bundle.PageConfigure;
import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.page.bean.CheckBLEVersion;
import com.aliyun.iot.ilop.demo.page.bean.RequestPropertiesBean;
import com.aliyun.iot.ilop.demo.page.bean.RequestPropertiesVarBean;
import com.aliyun.iot.ilop.demo.page.bean.ResultStatus;
import com.aliyun.iot.ilop.demo.page.bean.SyncViewBean;
import com.aliyun.iot.ilop.demo.page.bean.SyncViewList;
import com.aliyun.iot.ilop.demo.page.device.scan.BoneMobileScanPlugin;
import com.aliyun.iot.ilop.page.scan.ScanPageInitHelper;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.google.gson.Gson;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.data.DeviceWorkInfo;
import com.inuker.bluetooth.library.BluetoothContext;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.DBCookieStore;
import com.smartIPandeInfo.data.WIFIMessageInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import alterio.bleTool.MessageInfo;
import alterio.data.ResultFirmwareInfo;
import alterio.http.HttpVolume;

public class DemoApplication extends AApplication {
    /**
     * Assigned in onCreate before the process-name check, so getInstance returns this object in
     * every process, but only the main process gets past that check and sets up pref and the SDKs.
     */
    private static DemoApplication demoApplication;
    private Gson gson;
    /**
     * One bean is shared by the retry runnable and StartSendDataByIotId, and each send overwrites
     * its iotId and items before serializing it.
     */
    private RequestPropertiesBean requestPropertiesBean =new RequestPropertiesBean();
    private static final String TAG = "DemoApplication";

    /**
     * Retry state for the single active send sequence: StartSendDataByIotIdTimeOut writes these
     * three fields, runnableSendData reads and decrements them, and stopSend reads strSendIotID
     * for its broadcast.
     */
    int iSendCount = 3;
    String strSendIotID = "";
    String strSendData = "";
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructed
     * the Application.
     */
    Handler mHandler = new Handler();
    Runnable runnableSendData = new Runnable() {
        @Override
        public void run() {
            // Each pass sends once, lowers the count and reschedules itself. From a count of 3 it
            // sends at 0 s, 5 s and 10 s, then at 15 s finds 0 and broadcasts the timeout. No
            // reply is checked here, so only removeCallbacks ends the sequence early.
            if(iSendCount > 0)
            {
                requestPropertiesBean.setIotId(strSendIotID);
                RequestPropertiesBean.ItemsBean itemsBean = new RequestPropertiesBean.ItemsBean();
                itemsBean.setWIFI_AP_BSSID(strSendData);
                requestPropertiesBean.setItems(itemsBean);
                Log.e("DemoApplication",strSendIotID+"，发送数据："+strSendData);
                setProperties(strSendIotID,requestPropertiesBean);

                iSendCount--;
                mHandler.postDelayed(this,5*1000);
            }
            else
            {
                // setPackage limits delivery to this app's own receivers, and DEVICE_ID carries
                // the device whose three sends all went out.
                sendBroadcast(new Intent("COMMAND_SEND_TIMEOUT").setPackage(getPackageName()).putExtra("DEVICE_ID",strSendIotID));
            }
        }
    };

    /**
     * Returns null until onCreate has run.
     */
    public static DemoApplication getInstance() {
        return demoApplication;
    }

    /**
     * Reused by checkVersion, which replaces its iotId and items on every call.
     */
    private RequestPropertiesVarBean requestPropertiesVarBean =new RequestPropertiesVarBean();

    @Override
    public void onCreate() {
        super.onCreate();
        gson = new Gson();

        demoApplication = this ;
        String packageName = getPackageName();
        // Processes whose name differs from the package name return here. The channel, routing,
        // preferences and map SDK are therefore set up only in the main process, and pref stays
        // null elsewhere, so the preference helpers would throw NullPointerException there.
        String processName = ThreadTools.getProcessName(this, android.os.Process.myPid());
        if (!packageName.equals(processName))
            return;

        ConfigManager.getInstance().setBundleName("com.inuker.bluetooth.junhengbao");
        SDKInitHelper.init(this );

        // 从bundle.json中读取路由页面,并注册
        {
            // Runs once per loaded page configuration. Entries with an empty or null code or URL
            // are skipped. Each remaining entry is copied field by field, and NativeUrlHandler
            // keeps that copy.
            BundleManager.init(this, (application, pageConfigure) -> {
                if (pageConfigure == null || pageConfigure.navigationConfigures == null) return;

                // urlList is created once per configuration and grows inside the loop, so each
                // registerNativePages call receives every URL added so far, paired with a handler
                // for the current entry.
                ArrayList<String> urlList = new ArrayList<String>();
                ArrayList<PageConfigure.NavigationConfigure> navigationConfigureList = new ArrayList<PageConfigure.NavigationConfigure>();

                for (PageConfigure.NavigationConfigure navigationConfigure : pageConfigure.navigationConfigures) {
                    if (navigationConfigure.navigationCode == null || navigationConfigure.navigationCode.isEmpty()
                            || navigationConfigure.navigationIntentUrl == null || navigationConfigure.navigationIntentUrl.isEmpty()) {
                        continue;
                    }

                    PageConfigure.NavigationConfigure configure = new PageConfigure.NavigationConfigure();
                    configure.navigationCode = navigationConfigure.navigationCode;
                    configure.navigationIntentUrl = navigationConfigure.navigationIntentUrl;
                    configure.navigationIntentAction = navigationConfigure.navigationIntentAction;
                    configure.navigationIntentCategory = navigationConfigure.navigationIntentCategory;

                    navigationConfigureList.add(configure);
                    urlList.add(configure.navigationIntentUrl);
                    ALog.d("BundleManager", "register-native-page: " + navigationConfigure.navigationCode + ", " + navigationConfigure.navigationIntentUrl);

                    // Links the navigation code to its URL, so routing by code resolves to the
                    // same page the URL handler opens.
                    RouterExternal.getInstance().registerNativeCodeUrl(configure.navigationCode, configure.navigationIntentUrl);

                    // 注册路由对应的 handler
                    RouterExternal.getInstance().registerNativePages(urlList, new NativeUrlHandler(configure));
                }
            });
        }

        //如果你是蓝牙设备扫描豆骨(ble)，请加上以下两句
        ScanManager.getInstance().registerPlugin("boneMobile", new BoneMobileScanPlugin());
        // Sets up the routes for the scan pages after the boneMobile plugin above is registered
        // with ScanManager.
        ScanPageInitHelper.initPageScanRouterConfig();

        String lang = getResources().getConfiguration().locale.getLanguage();
        // Matches on a substring of the locale's language code. "zh" selects zh-CN, and any other
        // language, such as "fr", falls back to en-US.
        if (lang.contains("zh")){
            IoTSmart.setLanguage("zh-CN");
        }else{
            IoTSmart.setLanguage("en-US");
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            builder.detectFileUriExposure();
        }
        // pref has to be assigned before the getValueBySharedPreferences call below and before any
        // other preference helper runs.
        pref = getSharedPreferences("SharedPreferencesInfo",
                MODE_PRIVATE);
        // Registers the downstream and connection listeners once per main-process start.
        bindChannel();

        initOkGo();

        // getString defaults to "", so on first launch no area is stored and the default region is
        // registered. registerByCountry saves the area name, so later launches skip this step.
        if (getValueBySharedPreferences("SELECT_AREA_INFO").equals(""))
        {
            registerByCountry(null);
        }

        // The Bluetooth library context is set before DataAnalysisHelper is initialized with this
        // Application.
        BluetoothContext.set(this);
        DataAnalysisHelper.Companion.initDataInfo(this,this);


        //初始化地图
        SDKInitializer.setAgreePrivacy(this, true);
        // The map SDK's privacy agreement is set before initialize is called, and the coordinate
        // type is set to GCJ02 after it.
        SDKInitializer.initialize(this);
        SDKInitializer.setCoordType(CoordType.GCJ02);

    }

    public String getLanguage(){
        // Returns "cn" only for languages containing "zh" and "en" for every other language. The
        // else-if and the final return give the same value.
        String lang = getResources().getConfiguration().locale.getLanguage();
        if (lang.contains("zh")){
            return "cn";
        }else if (lang.contains("en")) {
            return "en";
        }
        return "en";
    }

    /**
     * 该地区参数选择
     * @param country
     */
    public void registerByCountry(IoTSmart.Country country) {
        // A null country stands for the built-in default region. Its area name is saved to
        // SELECT_AREA_INFO, the key onCreate checks, before IoTSmart.setCountry is called.
        if(country == null){
            //默认注册
            country = new IoTSmart.Country();
            country.areaName = "中国大陆";
            country.code = "86";
            country.domainAbbreviation = "CN";
            country.isoCode = "CHN";
            country.pinyin = "ZhongGuoDaLu";
        }
        saveValueBySharedPreferences("SELECT_AREA_INFO", country.areaName);

        // The callback only logs whether a restart is needed. Nothing here restarts the app.
        IoTSmart.setCountry(country, restartAPP -> {
            if (restartAPP){
                Log.e("registerByCountry","registerByCountry,需要重启APP！！！");
            }else{
                Log.e("registerByCountry","registerByCountry,不需要重启！！！");
            }
        });
    }

    public void bindChannel(){
        // Handles raw JSON text. The branches are tested in order by substring search and the
        // first match wins, so a payload holding both "WIFI_Band" and "status" goes only to the
        // WIFI_Band branch.
        MobileChannel.getInstance().registerDownstreamListener(false, new IMobileDownstreamListener() {

            @Override
            public void onCommand(String topic, String payload) {
                ALog.e(TAG,"数据下行记录，Topic = "+topic + ", data="+payload);


                if(payload.indexOf("WIFI_Band") >= 0)
                {

                    // The WIFI_Band value is hex text, two characters per byte, which is decoded
                    // for the PID check and otherwise passed to SyncData as is.
                    AliResultData messageInfo = JSON.parseObject(payload, AliResultData.class);
                    String strData =  messageInfo.getItems().getWIFI_Band().getValue();
                    Log.e(TAG, "onCommand: 阿里下发的数据"+strData );

                    // Makes sure DataAnalysisHelper's state map has an entry for this iotId before
                    // any frame from it is parsed.
                    if(DataAnalysisHelper.Companion.getDeviceStateMap().get(messageInfo.getIotId()) == null)
                    {
                        DeviceWorkInfo deviceWorkInfo = new DeviceWorkInfo(messageInfo.getIotId());
                        DataAnalysisHelper.Companion.getDeviceStateMap().put(messageInfo.getIotId(),deviceWorkInfo);
                    }
                    // A text reply (the pack's "+PRODUCTINFO:<pid>\r\n") carries the PID, as over BLE.
                    String text = new String(BaseVolume.hexStringToBytes(strData), StandardCharsets.UTF_8).trim();
                    // The prefix is 13 characters long, so substring(13) keeps what follows it:
                    // "+PRODUCTINFO:ABC" gives "ABC". The return keeps this text out of the frame
                    // buffer.
                    if (text.startsWith("+PRODUCTINFO:")) {
                        sendBroadcast(new Intent("BROADCAST_SEND_PID").setPackage(getPackageName()).putExtra("PID", text.substring(13)).putExtra("BLE_MAC", messageInfo.getIotId()));
                        return;
                    }
                    // Matching prefixes are also posted as an event; SyncData below runs for every
                    // WIFI_Band value either way, a short one too.
                    if(strData.startsWith("5110010B")){
                        Log.e(TAG, "SyncData: ++++++++++++++" );
                        MessgageouerEvent event = new MessgageouerEvent();
                        event.setMac( messageInfo.getIotId());
                        event.setStradta( strData);
                        EventBus.getDefault().post(event);
                    }else if(strData.startsWith("5103")){
                        Log.e(TAG, "SyncData: ++++++++++++++" );
                        MessgageouerEvent event = new MessgageouerEvent();
                        event.setMac( messageInfo.getIotId());
                        event.setStradta( strData);
                        EventBus.getDefault().post(event);
                    }

                    // Appends this chunk to the device's pending buffer and extracts any frames
                    // that are now complete.
                    SyncData(messageInfo.getIotId(),strData);
                }
                else if(payload.indexOf("SYNC_DATA_DOWN")>=0)
                {
                    // SYNC_DATA_DOWN carries its list as a JSON string inside the property value,
                    // so it is parsed a second time into SyncViewList.
                    SyncViewBean syncViewBean = JSON.parseObject(payload,SyncViewBean.class);
                    String strIotID = syncViewBean.getIotId();
                    SyncViewList syncViewListBean = JSON.parseObject( syncViewBean.getItems().getSYNC_DATA_DOWN().getValue(),SyncViewList.class);

                    // Subscribers tell these events apart by the first constructor argument, here
                    // 62464, and by the iotId.
                    WIFIMessageInfo messageInfo = new WIFIMessageInfo(62464,strIotID);
                    messageInfo.setObjects(syncViewListBean);
                    EventBus.getDefault().post(messageInfo);
                }
                else if(payload.indexOf("status")>=0)//连接
                {
                    // indexOf is case-sensitive, so payloads holding only "upgradeStatus" do not
                    // match "status" and fall through to the upgradeStatus branch below.
                    ResultStatus resultStatusBean = JSON.parseObject(payload, ResultStatus.class);
                    String iotId = resultStatusBean.getIotId();
                    int iStatus = resultStatusBean.getStatus().getValue();
                    // Status 1 is posted at once and cancels any delayed report still pending for
                    // that device. Other values go through deviceState's ten-second delay, so a
                    // device that returns to 1 within ten seconds produces no event for the drop.
                    if(iStatus == 1)
                    {
                        WIFIMessageInfo messageInfoT = new WIFIMessageInfo(61440,iotId);
                        messageInfoT.setBlParam((iStatus == 1)?true:false);
                        messageInfoT.setIParam(iStatus);
                        EventBus.getDefault().post(messageInfoT);

                        if(deviceState.get(iotId) != null)
                        {
                            handler.removeCallbacks(deviceState.get(iotId));
                            deviceState.remove(iotId);
                        }
                    }
                    else
                    {
                        deviceState(iotId,iStatus);
                    }
                }
                else if(payload.indexOf("Version_WiFi_To_App")>=0)
                {
                    // The whole payload is parsed into CheckBLEVersion and posted unchanged as
                    // event 65297.
                    CheckBLEVersion checkBLEVersion = JSON.parseObject(payload, CheckBLEVersion.class);
                    String strIotID = checkBLEVersion.getIotId();

                    WIFIMessageInfo messageInfo = new WIFIMessageInfo(65297,strIotID);
                    messageInfo.setObjects(checkBLEVersion);
                    EventBus.getDefault().post(messageInfo);
                }
                else if(payload.indexOf("\"operation\":\"Bind\"") >= 0)
                {
                    try {
                        // optJSONObject returns null when "value" is absent, and optString then
                        // runs on that null object.
                        JSONObject jsonObject = new JSONObject(payload);
                        JSONObject jsonObjectValue = jsonObject.optJSONObject("value");
                        String strIotID = jsonObjectValue.optString("iotId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(payload.indexOf("\"operation\":\"Unbind\"")>=0)
                {
                    try {
                        JSONObject jsonObject = new JSONObject(payload);
                        JSONObject jsonObjectValue = jsonObject.optJSONObject("value");
                        String strIotID = jsonObjectValue.optString("iotId");
                        String deviceName = jsonObjectValue.optString("deviceName");

                        // Unbinding is reported as event 61952 with blParam false, keyed by the
                        // iotId from the payload's value object.
                        WIFIMessageInfo messageInfoT = new WIFIMessageInfo(61952,strIotID);
                        messageInfoT.setBlParam(false);
                        EventBus.getDefault().post(messageInfoT);

                        ALog.e(TAG, "解绑设备 " + deviceName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(payload.indexOf("upgradeStatus")>=0)
                {
                    // The whole payload becomes a DeviceOTAStatusRefresh, posted as event 65521
                    // for that iotId.
                    DeviceOTAStatusRefresh deviceOTAStatusRefreshBean = JSON.parseObject(payload,DeviceOTAStatusRefresh.class);
                    String strIotIdT = deviceOTAStatusRefreshBean.getIotId();

                    WIFIMessageInfo messageInfo = new WIFIMessageInfo(65521,strIotIdT);
                    messageInfo.setObjects(deviceOTAStatusRefreshBean);
                    EventBus.getDefault().post(messageInfo);
                }
                else if(payload.indexOf("Dev_Mcu_Ota_Report")>=0)
                {
                    Log.e(TAG, "服务器上报：mcu升级进度");
                    DevModelInfo devModelInfo = JSON.parseObject(payload,DevModelInfo.class);
                    String strIotID =devModelInfo.getIotId();

                    // The report value is itself a JSON string, parsed a second time into
                    // OTAReportInfo before it is posted as event 65522.
                    OTAReportInfo otaReportInfo = JSON.parseObject(devModelInfo.getItems().getDev_Mcu_Ota_Report().getValue(),OTAReportInfo.class);

                    WIFIMessageInfo messageInfo = new WIFIMessageInfo(65522,strIotID);
                    messageInfo.setObjects(otaReportInfo);
                    EventBus.getDefault().post(messageInfo);
                }
            }


            @Override
            public boolean shouldHandle(String s) {
                return true;
            }
        });
        // The connection listener only logs state changes; nothing else in this class reacts to
        // them.
        MobileChannel.getInstance().registerConnectListener(true, new IMobileConnectListener() {
            @Override
            public void onConnectStateChange(MobileConnectState state) {

                // 通道状态变化的回调
                ALog.e(TAG,"通道状态变化，state="+state);

            }
        });
    }

    private void initOkGo() {
        // Cookies go to a database-backed store, so they survive restarts. Caching is off, and
        // OkGo retries a failed request up to three times.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(new CookieJarImpl(new DBCookieStore(this)));


        OkGo.getInstance().init(this)
                .setOkHttpClient(builder.build())
                .setCacheMode(CacheMode.NO_CACHE)
                .setCacheTime(-1L)
                .setRetryCount(3);
    }

    //根据设备返回需要的属性,也可以获取自定义属性
    public void getProperties(String strIotID) {
        // Each call builds and initializes a new PanelDevice. The reply's "data" field is parsed
        // into ItemsBean, and only Dev_Mcu_Ota_State is forwarded, as event 62976 with its value
        // in iParam and its time in lParam.
        PanelDevice panelDevice = new PanelDevice(strIotID);
        panelDevice.init(this, initCallback);
        panelDevice.getProperties(new IPanelCallback() {
            @Override
            public void onComplete(boolean result, Object o) {
                Log.e(TAG,panelDevice.getIotId()+"，获取物的属性，结果："+result+",o:"+o);

                try {
                    // A JSONException from a malformed reply is caught below and only printed, so
                    // no event is posted.
                    String jsonString = new JSONObject(o.toString()).optString("data");

                    DevModelInfo.ItemsBean itemsBean  = JSON.parseObject( jsonString,DevModelInfo.ItemsBean.class);

                    String strIotIdT = panelDevice.getIotId();


                    if(jsonString.indexOf("Dev_Mcu_Ota_State")>=0)
                    {
                        int data = itemsBean.getDev_Mcu_Ota_State().getValue();
                        WIFIMessageInfo messageInfo =  new WIFIMessageInfo(62976,strIotIdT);
                        messageInfo.setIParam(data);
                        messageInfo.setLParam(itemsBean.getDev_Mcu_Ota_State().getTime());
                        EventBus.getDefault().post(messageInfo);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * A single send with no retry and no start or timeout broadcast. It overwrites the same shared
     * bean the retry runnable uses.
     */
    public void StartSendDataByIotId(String strSendIotID,String strSendData)
    {
        requestPropertiesBean.setIotId(strSendIotID);
        RequestPropertiesBean.ItemsBean itemsBean = new RequestPropertiesBean.ItemsBean();
        itemsBean.setWIFI_AP_BSSID(strSendData);
        requestPropertiesBean.setItems(itemsBean);
        Log.e(TAG,strSendIotID+"，发送数据："+strSendData);
        setProperties(strSendIotID,requestPropertiesBean);
    }

    public void RequestSyncDataByIotId(String strSendIotID)
    {
        // Builds {"iotId": id, "items": {"SYNC_DATA_UP": "1"}} and writes it as the device's
        // properties.
        JSONObject jsonObject = new JSONObject();

        JSONObject jsonObjectRequest = new JSONObject();

        try {
            jsonObject.put("SYNC_DATA_UP","1");

            jsonObjectRequest.put("iotId",strSendIotID);
            jsonObjectRequest.put("items",jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(TAG, strSendIotID + "，发送数据：" + jsonObjectRequest.toString());

        PanelDevice panelDevice = new PanelDevice(strSendIotID);
        panelDevice.init(this, initCallback);
        panelDevice.setProperties(jsonObjectRequest.toString(), new IPanelCallback() {
            @Override
            public void onComplete(boolean result, Object o) {
                Log.e(TAG,panelDevice.getIotId()+"，发送数据，结果："+result);
            }
        });
    }

    public void RequestSyncDataByIotId(String strSendIotID, ResultFirmwareInfo.DataBean dataBean)
    {
        // A null firmware record sends nothing.
        if (dataBean == null) {
            return ;
        }
        JSONObject jsonObject = new JSONObject();

        JSONObject jsonObjectRequest = new JSONObject();

        JSONObject jsonOtaUpgrade = new JSONObject();
        // The array from HttpVolume is read by position: index 0 fills Nonce, index 2 TimeStamp
        // and index 1 Signature.
        String[] parame = HttpVolume.getHttpParameter();
        try {
            jsonOtaUpgrade.put("Code", dataBean.getCode());
            jsonOtaUpgrade.put("FileUrl", dataBean.getFileUrl());
            jsonOtaUpgrade.put("OtaSpareUrl", dataBean.getOtaSpareUrl());
            jsonOtaUpgrade.put("FileCrc",dataBean.getCrc());
            jsonOtaUpgrade.put("FileSize",dataBean.getFileSize());
            jsonOtaUpgrade.put("Nonce",parame[0]);
            jsonOtaUpgrade.put("TimeStamp",parame[2]);
            jsonOtaUpgrade.put("Signature",parame[1]);
            jsonOtaUpgrade.put("MsgId",dataBean.getMsgId());
            jsonOtaUpgrade.put("ResultDelay",500);
            jsonOtaUpgrade.put("ResultCount",3);
            jsonOtaUpgrade.put("Versions",dataBean.getVersions());
            // The OTA request object is stored as a string, so the device receives
            // Dev_Mcu_Ota_Request as JSON text nested inside items rather than as an object.
            jsonObject.put("Dev_Mcu_Ota_Request",jsonOtaUpgrade.toString());

            jsonObjectRequest.put("iotId",strSendIotID);
            jsonObjectRequest.put("items",jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(TAG, strSendIotID + "，发送数据：" + jsonObjectRequest.toString());

        PanelDevice panelDevice = new PanelDevice(strSendIotID);
        panelDevice.init(this, initCallback);
        panelDevice.setProperties(jsonObjectRequest.toString(), new IPanelCallback() {
            @Override
            public void onComplete(boolean result, Object o) {
                Log.e(TAG,panelDevice.getIotId()+"，发送数据，结果："+result);
            }
        });
    }

    /**
     * Removes any running sequence first, so only one device is retried at a time and the count
     * restarts at 3. Synchronized: the control screens' poll calls it from a timer thread, and a
     * call made at the same time on the main thread must still send its own command.
     */
    public synchronized void StartSendDataByIotIdTimeOut(String strSendIotID,String strSendData)
    {
        mHandler.removeCallbacks(runnableSendData);
        // DEVICE_ID names the device this sequence is for.
        sendBroadcast(new Intent("COMMAND_SEND_START").setPackage(getPackageName()).putExtra("DEVICE_ID",strSendIotID));

        this.strSendIotID = strSendIotID;
        this.strSendData = strSendData;
        iSendCount = 3;
        // The first attempt runs synchronously on the caller's thread, and the later attempts and
        // the timeout run on mHandler's looper.
        runnableSendData.run();
    }

    public void checkVersion(String strSendIotID,String strVersionWifiToApp)
    {
        requestPropertiesVarBean.setIotId(strSendIotID);
        RequestPropertiesVarBean.ItemsBean itemsBean = new RequestPropertiesVarBean.ItemsBean();
        // Puts the version string in Version_App_To_WiFi on the shared var bean, replacing any
        // earlier items.
        itemsBean.setVersion_App_To_WiFi(strVersionWifiToApp);
        requestPropertiesVarBean.setItems(itemsBean);
        Log.e(TAG,this.strSendIotID+"，发送数据："+strVersionWifiToApp);
        setPropertiesVar(this.strSendIotID,requestPropertiesVarBean);
    }


    public void stopSend(){
        // Cancels pending retries but leaves iSendCount as it was. The stop broadcast carries the
        // iotId of the most recent timed sequence.
        mHandler.removeCallbacks(runnableSendData);
        sendBroadcast(new Intent("COMMAND_SEND_STOP").setPackage(getPackageName()).putExtra("DEVICE_ID",strSendIotID));
    }

    public void setProperties(String strIotID,RequestPropertiesBean requestPropertiesBean){
        // Gson serializes the bean to the JSON text given to setProperties. The result is only
        // logged, so callers learn nothing of failures.
        String params = gson.toJson(requestPropertiesBean, RequestPropertiesBean.class);
        Log.e(TAG,"=="+"params"+"=="+ params);
        PanelDevice panelDevice = new PanelDevice(strIotID);
        panelDevice.init(this, initCallback);
        panelDevice.setProperties(params, new IPanelCallback() {
            @Override
            public void onComplete(boolean result, Object o) {
                Log.e(TAG,panelDevice.getIotId()+"，发送数据，结果："+result);
            }
        });
    }

    public void setPropertiesVar(String strIotID,RequestPropertiesVarBean requestPropertiesVarBean){
        // Same path as setProperties, but for the var bean that carries the version property.
        String params = gson.toJson(requestPropertiesVarBean, RequestPropertiesVarBean.class);
        Log.e(TAG,"=="+"params"+"=="+ params);
        PanelDevice panelDevice = new PanelDevice(strIotID);
        panelDevice.init(this, initCallback);
        panelDevice.setProperties(params, new IPanelCallback() {
            @Override
            public void onComplete(boolean result, Object o) {
                Log.e(TAG,panelDevice.getIotId()+"，发送数据，结果："+result);
            }
        });
    }


    //设备回调监听
    private IPanelCallback initCallback = new IPanelCallback() {
        @Override
        public void onComplete(boolean result, Object o) {
            if(!result){
                ALog.e(TAG,"initSdk fail");
            }

            if(TextUtils.isEmpty(String.valueOf(o))){
                ALog.e(TAG,"initCallback Object is null");
            }
        }
    };

    /**
     * Stays null until onCreate reaches its assignment in the main process, and each helper below
     * dereferences it.
     */
    private SharedPreferences pref = null;

    public void saveBooleanBySharedPreferences(String key, Boolean bl)
    {
        // commit writes synchronously and blocks until the value is stored, so a read made right
        // after sees the new value.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, bl);
        editor.commit();
    }


    public Boolean getBooleanBySharedPreferences(String key)
    {
        // Returns false for a missing key.
        return  pref.getBoolean(key, false);
    }

    public void saveValueBySharedPreferences(String key, String value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void removeValueBySharedPreferences(String key) {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }

    public String getValueBySharedPreferences(String key) {
        // Returns "" for a missing key, which is the value onCreate checks to decide whether a
        // region was chosen.
        return pref.getString(key,"");
    }

    public void saveStyleBySharedPreferences(String key,int iValue){
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, iValue);
        editor.commit();
    }

    public int getStyleBySharedPreferences(String key){
        // Returns 0 for a missing key.
        return pref.getInt(key,0);
    }

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Must be called before startScanBLEDev or stopScanBLEDev, which dereference this adapter.
     */
    public void initBLEClass(BluetoothAdapter bluetoothAdapter)
    {
        this.bluetoothAdapter = bluetoothAdapter;

    }

    private boolean isScanning = false;


    public  void startScanBLEDev(){
        isScanning = true;
        Log.e("DemoApplication","startScanBLEDev: 开始搜索...");
        // Without the permission the scan is never started, and a toast is shown instead.
        if (!checkBluetoothConnectPermission()) return;
        bluetoothAdapter.startLeScan(leScanCallback);//开始搜索
    }
    public  void stopScanBLEDev(){
        isScanning = false;
        if (!checkBluetoothConnectPermission()) return;
        bluetoothAdapter.stopLeScan(leScanCallback);//停止搜索
        Log.e("DemoApplication","startScanBLEDev: 停止搜索...");
    }

    /**
     * Devices that report no name are ignored. Each remaining result is posted as event 24576
     * keyed by MAC address, with the device, RSSI and raw scan record attached.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord){
                    // This check runs for every scan result, so a permission missing mid-scan
                    // shows a toast for each result.
                    if (!checkBluetoothConnectPermission()) return;
                    if (bluetoothDevice.getName() == null || bluetoothDevice.getName().length() == 0) return;
                    Log.e("DemoApplication","leScanCallback: "+bluetoothDevice.getName()+",type:"+bluetoothDevice.getType()+",rssi:"+rssi);

                    MessageInfo messageInfo = new MessageInfo(24576,bluetoothDevice.getAddress());
                    messageInfo.setObjects(bluetoothDevice);
                    messageInfo.setIParam(rssi);
                    messageInfo.setByteArray(scanRecord);
                    EventBus.getDefault().post(messageInfo);
                }
            };

    public boolean checkBluetoothConnectPermission()  {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31). On older
        // versions this returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,getString(R.string.queshao_quanxian_tishi2), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /** What stays unparsed of each device's chunks, by iotId. */
    private final HashMap<String,String> oldBuffers = new HashMap<>();
    /**
     * Treats strOldBuffer as a stream of hex text, two characters per byte, and pulls out every
     * complete frame it holds. Each device has its own buffer, so chunks from different iotIds are
     * never joined. Whatever stays unparsed is kept for that device's next call.
     */
    public void SyncData(String strIotId,String strData){
        // Hex chunks from earlier calls come first, so a frame split across two downstream
        // messages is joined back together.
        String strOldBuffer = oldBuffers.getOrDefault(strIotId, "") + strData;

        // Fewer than 14 hex characters (7 bytes) are never parsed and are kept for the next chunk.
        while(strOldBuffer.length()>=14)
        {
            // The first two bytes, compared without regard to case, choose the frame layout.
            boolean isD203Frame = strOldBuffer.substring(0,4).equalsIgnoreCase("D203");
            boolean isD206Frame = strOldBuffer.substring(0,4).equalsIgnoreCase("D206");
            boolean isD210Frame = strOldBuffer.substring(0,4).equalsIgnoreCase("D210");
            boolean isA5FFFrame = strOldBuffer.substring(0,4).equalsIgnoreCase("A5FF");

            if(isD203Frame)
            {
                // The third byte is the data length n. A full frame is 3 header bytes, n data
                // bytes and 2 CRC bytes, which is 6 + 2n + 4 hex characters; "04" gives 6 + 8 + 4
                // = 18.
                int iLenData = Integer.parseInt(strOldBuffer.substring(4,6),16);

                if (strOldBuffer.length()>= 6+iLenData*2+4)
                {
                    String strNoCRC = strOldBuffer.substring(0,6+iLenData*2);
                    String strReplyCRC = strOldBuffer.substring(6+iLenData*2,6+iLenData*2+4);

                    // The CRC is computed over the header and data and compared with the 4 hex
                    // characters that follow. On a mismatch only one byte is dropped, so parsing
                    // resyncs at the next possible header.
                    String strCRC = BaseVolume.getCRC(strNoCRC);
                    if(strCRC.equalsIgnoreCase(strReplyCRC))
                    {
                        String strSingle = strOldBuffer.substring(0,6+iLenData*2+4);
                        Log.e("BlueDeviceListActivity","有效数据:"+strSingle);
                        DataAnalysisHelper.getInstance(this).analysisPressValueByCan(strIotId,strSingle);
                        strOldBuffer = strOldBuffer.substring(6+iLenData*2+4,strOldBuffer.length());
                    }
                    else
                    {
                        strOldBuffer = strOldBuffer.substring(2,strOldBuffer.length());
                    }
                }
                else
                {
                    // An incomplete frame stops the loop, and the rest is saved for this device's
                    // next chunk.
                    break;
                }
            }
            else if(isD206Frame)
            {
                // This frame has a fixed 8 bytes: 12 hex characters of content and a 4-character
                // CRC.
                if (strOldBuffer.length()>= 16)
                {
                    String strNoCRC = strOldBuffer.substring(0,12);
                    String strReplyCRC = strOldBuffer.substring(12,16);

                    String strCRC = BaseVolume.getCRC(strNoCRC);
                    if(strCRC.equalsIgnoreCase(strReplyCRC))
                    {
                        String strSingle = strOldBuffer.substring(0,16);
                        Log.e("BlueDeviceListActivity","有效数据S:"+strSingle);
                        DataAnalysisHelper.getInstance(this).analysisPressValueByCan(strIotId,strSingle);
                        strOldBuffer = strOldBuffer.substring(16,strOldBuffer.length());
                    }
                    else
                    {
                        strOldBuffer = strOldBuffer.substring(2,strOldBuffer.length());
                    }
                }
                else
                {
                    break;
                }
            }
            else if(isD210Frame)
            {
                if (strOldBuffer.length()>= 16)
                {
                    String strNoCRC = strOldBuffer.substring(0,12);
                    String strReplyCRC = strOldBuffer.substring(12,16);

                    String strCRC = BaseVolume.getCRC(strNoCRC);
                    if(strCRC.equalsIgnoreCase(strReplyCRC))
                    {
                        // Characters 4 to 8 choose the handler: 00C9 goes out as a broadcast, 00D4
                        // is only logged and consumed, 00D1 goes to the analyzer, and any other
                        // value drops one byte.
                        if(strOldBuffer.substring(4,8).equalsIgnoreCase("00C9"))
                        {
                            String strSingle = strOldBuffer.substring(0,16);
                            Log.e("BlueDeviceListActivity","修改密码的回调数据:"+strSingle);
                            sendBroadcast(new Intent("BROADCAST_RECVPIPE_TYPE_SETI_PWD").setPackage(getPackageName()).putExtra("BROADCAST_RECVPIPE_TYPE_SETI_PWD",strSingle));
                            strOldBuffer = strOldBuffer.substring(16,strOldBuffer.length());
                        }
                        else if(strOldBuffer.substring(4,8).equalsIgnoreCase("00D4"))//同步时间
                        {
                            Log.e("BlueDeviceListActivity","写收到同步时间的回复"+strOldBuffer);
                            strOldBuffer = strOldBuffer.substring(16,strOldBuffer.length());
                        }
                        else if(strOldBuffer.substring(4,8).equalsIgnoreCase("00D1"))
                        {

                            String strSingle = strOldBuffer.substring(0,16);
                            Log.e("BlueDeviceListActivity","有效数据SS:"+strSingle);
                            DataAnalysisHelper.getInstance(this).analysisPressValueByCan(strIotId,strSingle);
                            strOldBuffer = strOldBuffer.substring(16,strOldBuffer.length());
                        }
                        else
                        {
                            strOldBuffer = strOldBuffer.substring(2,strOldBuffer.length());
                        }

                    }
                    else
                    {
                        strOldBuffer = strOldBuffer.substring(2,strOldBuffer.length());
                    }
                }
                else
                {
                    break;
                }
            }
            else if(isA5FFFrame)
            {
                // These frames are a fixed 13 bytes (26 hex characters), broadcast with the
                // device's iotId and no CRC check.
                if(strOldBuffer.length()>=26)
                {
                    sendBroadcast(new Intent("BROADCAST_BMS_OTA_DATA")
                            .setPackage(getPackageName())
                            .putExtra("DEVICE_IOTID" , strIotId)
                            .putExtra("BMSOTADATA" , strOldBuffer.substring(0,26)));
                    strOldBuffer = strOldBuffer.substring(26,strOldBuffer.length());
                }
                else
                {
                    break;
                }
            }
            else
            {
                // Any unknown first two bytes cost one byte, and the loop tries again from the
                // next position.
                strOldBuffer = strOldBuffer.substring(2,strOldBuffer.length());
            }
        }
        // What remains is either shorter than 14 characters or an incomplete frame, and it is kept
        // for this iotId alone.
        oldBuffers.put(strIotId, strOldBuffer);
    }

    public Handler handler = new Handler();
    /**
     * Maps each iotId to its pending delayed status report, so a later status 1 in onCommand can
     * cancel it.
     */
    private HashMap<String,Runnable> deviceState = new HashMap<>();
    /**
     * Every call schedules its own report 10 seconds later. The map keeps the latest runnable per
     * device (an older pending one is cancelled), and that is the one a later status 1 can cancel.
     */
    private void deviceState(String strIotID,int iStatus)
    {
        // Called only from onCommand's non-1 branch, so blParam is false whenever this runnable
        // fires.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WIFIMessageInfo messageInfoT = new WIFIMessageInfo(61440,strIotID);
                messageInfoT.setBlParam((iStatus == 1)?true:false);
                messageInfoT.setIParam(iStatus);
                EventBus.getDefault().post(messageInfoT);

                handler.removeCallbacks(deviceState.remove(strIotID));
                deviceState.remove(strIotID);
            }
        };
        // The new report is posted before the old one is cancelled and replaced, so exactly one
        // report per device stays pending.
        handler.postDelayed(runnable,1000 * 10);
        if(deviceState.get(strIotID)!=null) handler.removeCallbacks(deviceState.get(strIotID));
        deviceState.put(strIotID,runnable);
    }

    /**
     * 处理由CloudWeb主导的路由页面
     */
    private static final class NativeUrlHandler implements IUrlHandler {
        /**
         * Opens the native page for one registered navigation entry, using the configured action
         * and category.
         */
        private final String TAG = "NativeUrlHandler";

        private final PageConfigure.NavigationConfigure navigationConfigure;

        NativeUrlHandler(PageConfigure.NavigationConfigure navigationConfigure) {
            this.navigationConfigure = navigationConfigure;
        }

        @Override
        public void onUrlHandle(Context context, String url, Bundle bundle, boolean startForResult, int requestCode) {
            ALog.d(TAG, "onUrlHandle: url: " + url);

            // A missing context or an empty URL opens nothing.
            if (context == null || url == null || url.isEmpty()) return;

            Intent intent = new Intent();

            // 使用intent-data 传递 url
            intent.setData(Uri.parse(url));

            if (navigationConfigure.navigationIntentAction != null)
                intent.setAction(navigationConfigure.navigationIntentAction);
            if (navigationConfigure.navigationIntentCategory != null)
                intent.addCategory(navigationConfigure.navigationIntentCategory);

            // Android 8.0 及以上需要设置Package的信息
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0 the intent is limited to this app's package, so only its own
                // activities resolve the URL.
                intent.setPackage(context.getPackageName());
            }

            ALog.d(TAG, "startActivity(): url: " + navigationConfigure.navigationIntentUrl
                    + ", startActForResult: " + startForResult + ", reqCode: " + requestCode);

            startActivity(context, intent, bundle, startForResult, requestCode);
        }

        private void startActivity(Context context, Intent intent, Bundle bundle, boolean startForResult, int requestCode) {
            // Extras from the router's bundle are added to the intent before it starts.
            if (context == null || intent == null) return;

            if (bundle != null) intent.putExtras(bundle);

            // A request for a result needs an Activity context; with any other context nothing
            // starts. Without a result, an Application context gets FLAG_ACTIVITY_NEW_TASK,
            // Activities and Services start directly, and any other Context type is ignored.
            if (startForResult) {
                // 只有Activity context才可以调用startActivityForResult.
                if (!(context instanceof Activity)) return;
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                // Application 的context需要以新任务启动
                if (context instanceof Application) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                }

                if (context instanceof Activity || context instanceof Service) {
                    context.startActivity(intent);
                }
            }
        }
    }
}
