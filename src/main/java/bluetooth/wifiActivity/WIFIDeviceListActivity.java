/*
 * Lists the WiFi and 4G devices held by HomeFragment and lets the user open, group, rename or
 * unbind each one. init reads the list once from HomeFragment and hands it to
 * WIFIDeviceRecordListAdapter. Later changes only appear when notifyDataSetChanged runs, which
 * happens on a GET_BIND_DEV_LIST broadcast, a tap on the shuaxin button, onResume or a grouping
 * toggle. Tapping a device opens WIFIMainControlActivity, and the state control toggles the
 * device's grouping flag and saves every grouped iotId. A long press opens a menu whose rename and
 * delete choices send IoT API requests; on success they call HomeFragment.initDeviceList instead
 * of editing the list here.
 */
package bluetooth.wifiActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bluetooth.NEWBLE.BaseActivity;
import bluetooth.NEWBLE.SelectTypeWindowHint;
import bluetooth.adapter.WIFIDeviceRecordListAdapter;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.bean.CKDeviceInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import alterio.HomeFragment;
import alterio.myView.AreaAddWindow;
import alterio.myView.AreaAddWindowHint;
import alterio.myView.SelectMenuWindowDialog;

public class WIFIDeviceListActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvTitle;
    private ImageView imgBack;
    private ImageView imgAdd;
    private ListView listview;
    private WIFIDeviceRecordListAdapter mAdapter;
    private ImageView shuaxin;
    /**
     * Handed to the adapter in init; the positions its callbacks report are used directly as
     * indexes into this list.
     */
    private ArrayList<CKDeviceInfoBean> wifiDeviceInfoBeanList;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws the rows from the list the adapter already holds; no device data is
            // fetched here.
            if (intent.getAction().equalsIgnoreCase("GET_BIND_DEV_LIST")) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_device_list);

        init();

        bindReceiver();
    }

    private void bindReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GET_BIND_DEV_LIST");
        // Not exported, so only broadcasts from inside this app arrive; it is unregistered in
        // onDestroy.
        registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
    }

    private void init() {
        mTvTitle = (TextView) findViewById(com.horcrux.svg.R.id.title);
        imgBack = (ImageView) findViewById(com.inuker.bluetooth.junhengbao.R.id.imgBack);
        imgBack.setOnClickListener(this);
        imgAdd = (ImageView) findViewById(R.id.imgAdd);
        imgAdd.setOnClickListener(this);
        listview = (ListView) findViewById(com.inuker.bluetooth.junhengbao.R.id.listview);
        shuaxin = findViewById(R.id.shuaxin);

        // Read once here, so this screen shows only changes made to this same list object, not to
        // any list HomeFragment creates later.
        wifiDeviceInfoBeanList = HomeFragment.Companion.getInstance().getWifiDeviceInfoBeanList();
        mAdapter = new WIFIDeviceRecordListAdapter(this, wifiDeviceInfoBeanList);
        mAdapter.setOnItemClick(new WIFIDeviceRecordListAdapter.OnItemClick() {
            @Override
            public void setOnItemClick(int position) {
                // Any status other than 1 blocks opening the device and shows the shebei_yi_lixian
                // message instead.
                if (wifiDeviceInfoBeanList.get(position).getStatus() != 1) {
                    showToast(getString(R.string.shebei_yi_lixian));
                } else {
                    // The chosen bean is stored in HomeFragment before the control screen starts,
                    // since the intent itself carries only the device type.
                    HomeFragment.Companion.getInstance().setNowCkDeviceInfoBean(wifiDeviceInfoBeanList.get(position));

                    Intent intent = new Intent(WIFIDeviceListActivity.this, WIFIMainControlActivity.class);
                    // The product key that WIFI4GAddDeviceActivity binds with marks a 4G device;
                    // any other key opens the control screen in "wifi" mode.
                    if (wifiDeviceInfoBeanList.get(position).getProductKey().equals("a1tL1peZPEG")) {
                        intent.putExtra("devicetype", "4g");
                    } else {
                        intent.putExtra("devicetype", "wifi");
                    }
                    startActivity(intent);
                }
            }

            @Override
            public void setOnItemStateClick(int position) {
                // The stored value is "0", "1" or "2", or empty while no mode was ever saved.
                String wifiConnectType = DemoApplication.getInstance().getValueBySharedPreferences("WIFI_CONNECT_TYPE");
                if (wifiConnectType.equals("0")) {
                    for (int i = 0; i < wifiDeviceInfoBeanList.size(); i++) {
                        if (wifiDeviceInfoBeanList.get(i).isSetGrouping()) {
                            wifiDeviceInfoBeanList.get(i).getIotId();
                            wifiDeviceInfoBeanList.get(position).getIotId();
                        }
                    }
                }

                // Flips the grouping flag of the tapped device only; the other devices keep their
                // flags.
                if (wifiDeviceInfoBeanList.get(position).isSetGrouping()) {
                    wifiDeviceInfoBeanList.get(position).setSetGrouping(false);
                } else {
                    wifiDeviceInfoBeanList.get(position).setSetGrouping(true);
                }

                // Joins every grouped iotId, each followed by ";". For example, grouped devices
                // with ids A and C give "A;C;", and no grouped device gives an empty string.
                String iotList = "";
                for (int i = 0; i < wifiDeviceInfoBeanList.size(); i++) {//将进入分组管理的设备保存进去
                    if (wifiDeviceInfoBeanList.get(i).isSetGrouping()) {
                        iotList += wifiDeviceInfoBeanList.get(i).getIotId() + ";";
                    }
                }
                // Saved again after every toggle, so the stored value always matches the flags in
                // memory; HomeFragment.UPIotList runs right after, and then the rows are redrawn.
                DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_IOTID_LIST", iotList);

                HomeFragment.Companion.getInstance().UPIotList();

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void setOnItemLongClick(int position) {
                deviceSelectMenu(wifiDeviceInfoBeanList.get(position));
            }
        });
        // An empty value leaves the layout's own title. Values 0, 1 and 2 pick the danzu_shebei,
        // binglian_shebei and chuanlian_shebei strings, and any other number sets an empty title.
        String strCT = getValueBySharedPreferences("WIFI_CONNECT_TYPE");
        if (!"".equals(strCT)) {
            String strTitle = "";
            switch (Integer.parseInt(strCT)) {
                case 0://单灯模式
                    strTitle = getString(R.string.danzu_shebei);
                    break;
                case 1://并灯模式
                    strTitle = getString(R.string.binglian_shebei);
                    break;
                case 2:
                    strTitle = getString(R.string.chuanlian_shebei);
                    break;
            }
            mTvTitle.setText(strTitle);
        }

        listview.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        shuaxin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual refresh: redraws from the current list without fetching anything.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showMaxNumberWindow() {
        // Builds a dialog with the chao_shangxian text whose confirm and cancel actions both do
        // nothing.
        SelectTypeWindowHint selectTypeWindowHint = new SelectTypeWindowHint(mContext, R.style.dialog_style, new SelectTypeWindowHint.PeriodListener() {
            @Override
            public void cancelListener() {
            }

            @Override
            public void confirmListener() {
            }
        }, getString(R.string.chao_shangxian), false);
        selectTypeWindowHint.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.inuker.bluetooth.junhengbao.R.id.imgBack:
                finish();
                break;

            case R.id.imgAdd:
                // Opens the add flow; on return, onResume redraws this list.
                startActivity(new Intent(this, SelectAddModeActivity.class));
                break;
        }
    }

    private void deviceSelectMenu(final CKDeviceInfoBean deviceInfoBean) {
        // getOwned() is passed to the menu dialog. Index 0 renames and index 3 unbinds, while
        // indexes 1 and 2 do nothing here.
        SelectMenuWindowDialog selectMenuWindowDialog = new SelectMenuWindowDialog(this, R.style.BottomDialog,deviceInfoBean.getOwned(), new SelectMenuWindowDialog.PeriodListener() {
            @Override
            public void refreshListener(int index) {
                switch (index) {
                    case 0://更改名称
                        reSetName(deviceInfoBean);
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3://删除设备
                        String strIotID = deviceInfoBean.getIotId();
                        removeDeviceByIotID(strIotID);
                        break;
                }
            }
        });

        selectMenuWindowDialog.show();
    }

    private void reSetName(final CKDeviceInfoBean deviceInfoBean) {
        final String nickName = deviceInfoBean.getNickName();
        AreaAddWindow aw = new AreaAddWindow(this, R.style.ASlideDialog, getString(R.string.chong_mingming), new AreaAddWindow.PeriodListener() {
            @Override
            public void refreshListener(final String type) {
                // An unchanged name returns with no request. An empty name only shows the
                // xin_mingcheng message, so the loading dialog is shown only when a request is
                // really sent.
                if (type.equals(nickName)) return;

                if (type.equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.xin_mingcheng));
                        }
                    });
                } else {
                    loadingDialog.show();
                    //接口请求参数
                    Map<String, Object> params = new HashMap<>();
                    // groupId is sent as an explicit null entry next to the device's iotId and the
                    // new name.
                    params.put("groupId", null);
                    params.put("iotId", deviceInfoBean.getIotId());
                    params.put("nickName", type);
                    //新建一个请求
                    IoTRequest request = new IoTRequestBuilder()
                            .
                                    setPath("/uc/setDeviceNickName")
                            .
                                    setScheme(Scheme.HTTPS)
                            .
                                    setApiVersion("1.0.2")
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
                                public void onFailure(IoTRequest request, Exception e) {
                                    // 请求失败
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingDialog.dismiss();
                                            showToast(e.getMessage());
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(IoTRequest request, IoTResponse response) {
                                    // Dismissed before the code is checked, so it closes for both
                                    // success and error replies; only the toast and the reload are
                                    // posted to mHandler.
                                    loadingDialog.dismiss();
                                    int code = response.getCode();
                                    final String localizeMsg = response.getLocalizedMsg();
                                    if (code != 200) {
                                        // 请求异常终止
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                //请求失败
                                                showToast(localizeMsg);
                                            }
                                        });
                                    } else {
                                        // 请求成功
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The bean in this screen's list is not renamed
                                                // here; HomeFragment.initDeviceList is called
                                                // instead.
                                                HomeFragment.Companion.getInstance().initDeviceList();
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        }, nickName, false);
        aw.show();
    }

    private void removeDeviceByIotID(String strIotID) {
        // Asks for confirmation first: only the confirm path reaches removeDevice, and cancel does
        // nothing.
        AreaAddWindowHint awh = new AreaAddWindowHint(this, R.style.ASlideDialog, getString(R.string.xitong_tishi), new AreaAddWindowHint.PeriodListener() {
            @Override
            public void refreshListener(String type) {
                removeDevice(strIotID);
            }

            @Override
            public void cancelListener() {

            }
        }, getString(R.string.shanchu_shebei_tishi), false);
        awh.show();
    }

    /**
     * Sends an unbind request for one iotId. A failure or non-200 code shows a toast, while
     * success calls HomeFragment.initDeviceList and leaves this screen's entries unchanged until
     * then.
     */
    private void removeDevice(String iotid) {
        loadingDialog.show();
        //接口请求参数
        Map<String, Object> params = new HashMap<>();
        params.put("iotId", iotid);

        //新建一个请求
        IoTRequest request = new IoTRequestBuilder()
                .
                        setPath("/uc/unbindAccountAndDev")
                .
                        setScheme(Scheme.HTTPS)
                .
                        setApiVersion("1.0.2")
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
                    public void onFailure(IoTRequest request, Exception e) {
                        // 请求失败
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                showToast(e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(IoTRequest request, IoTResponse response) {
                        // Guarded dismiss, unlike the failure path, which dismisses
                        // unconditionally inside the posted runnable.
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();

                        int code = response.getCode();
                        final String localizeMsg = response.getLocalizedMsg();
                        if (code != 200) {
                            // 请求异常终止
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //请求失败
                                    showToast(localizeMsg);
                                }
                            });
                        } else {
                            // 请求成功
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    HomeFragment.Companion.getInstance().initDeviceList();
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on returning from the control, add or result screens, in case the list changed
        // meanwhile.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in bindReceiver during onCreate.
        unregisterReceiver(broadcastReceiver);
    }
}
