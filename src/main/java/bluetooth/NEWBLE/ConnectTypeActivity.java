/*
 * Lets the user choose how battery packs are combined (single unit, parallel or series), keeps a
 * saved list of remembered packs, connects to them over BLE and shows their combined live
 * readings. Remembered packs live in mDevices and are saved to preferences as "name,mac;" entries.
 * Each MAC gets one BluetoothRegulate in bleCombination, and that regulator's callbacks move list
 * entries through states 1, 2 and 3 and send BLE_CONNECT broadcasts. While the screen is resumed,
 * a main-thread handler asks every connected pack for run data every 5 s, and RUNINFO broadcasts
 * are combined according to CONNECT_TYPE and drawn on the gauges. A BLE scan puts newly seen packs
 * into searchBle and notifies an OnAddBLE listener.
 */
package bluetooth.NEWBLE;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bluetooth.ClientManager;
import bluetooth.SharedPreferencesUtil;
import bluetooth.adapter.DeviceRecordListAdapter;
import bluetooth.circleprogress.CircleProgress;
import bluetooth.circleprogress.DialProgress;
import bluetooth.circleprogress.utils.MiscUtil;
import bluetooth.data.BluetoothRegulate;
import bluetooth.otaHelp.BluetoothLeClass;
import bluetooth.view.CheckDeveloperDialog;

import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.CreateCtrDataHelper;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.data.MessageWrap;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.utils.BluetoothLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * getInstance returns the instance most recently created in onCreate. The public fields and
 * methods (mDevices, bleCombination, nowSelectDevice, isReconnect, deleteBLE, setAddBLE,
 * searchState) are what outside callers reach through it.
 */
public class ConnectTypeActivity extends BaseActivity implements View.OnClickListener {

    private static ConnectTypeActivity connectTypeActivity;

    private String TAG = "ConnectTypeActivity";

    private SharedPreferences sharedPreferences;//用来存储开发者密码验证是否通过

    private TextView tvVersion;//app版本号

    private ListView listView;//蓝牙设备记录列表

    /**
     * Remembered packs, shared by reference with DeviceRecordListAdapter, so every change must be
     * followed by notifyDataSetChanged. An entry's state is 1 while a connection is being started,
     * 2 once notifications succeed, and 3 after a drop or a failure.
     */
    public List<SearchResult> mDevices = new ArrayList<>();

    private DeviceRecordListAdapter mAdapter;//设备列表适配器

    /**
     * Holds at most one BluetoothRegulate per MAC. setBleCombination only creates an entry when
     * the key is absent, and removeBLE closes an entry and drops it, so a missing key means no
     * regulator is currently working on that address.
     */
    public HashMap<String, BluetoothRegulate> bleCombination = new HashMap<>();

    /**
     * Rebuilt on every checkBlue call from the current default adapter.
     */
    public BluetoothLeClass mBLE;

    private TextView tvNumber;//蓝牙设备数量

    private LinearLayout llSingleUnit;//单机
    private LinearLayout llParallel;//并联
    private LinearLayout llSeries;//串联
    private TextView tvSingleUnit;
    private TextView tvParallel;
    private TextView tvSeries;

    private int iClickVersionCount = 0;// 是否进入开发者模式
    private long firstClickVersionTime = 0;// 是否进入开发者模式

    private CircleProgress circle_progress_bar;//圆形进度条
    private TextView tvNowValue;

    /**
     * Updated on every list click. onNotifyRsp appends it to mDevices when a connection started
     * from a scan succeeds and the MAC is not yet listed, and getIsBleConnect reports its link.
     */
    public SearchResult nowSelectDevice = null;//用来判断跳转页面的当前设备对象

    private DialProgress dial_progress_bar;//圆形进度条
    private ImageView imgZhiZhen;//指针
    private TextView tvDYValue;//单压
    private TextView tvDLValue;//单流
    private TextView tvGLValue;//容量(Ah)
    /**
     * True from onResume until onPause. It gates the rescan triggered by Bluetooth state changes
     * and the reads triggered by SETINFO broadcasts.
     */
    private boolean isShowListActivity = true;//当前Activity是否显示

    private TextView tvdianchileixingmian;
    /**
     * A scan result whose name contains this marker is accepted even when its advertisement bytes
     * fail the fixed-pattern test in leScanCallback.
     */
    private static final String strBLESign = "JHB";
    private BluetoothAdapter bluetoothAdapter;//蓝牙适配器
    /** Registered with the shared client in onCreate and unregistered in onDestroy. */
    private BluetoothStateListener bluetoothStateListener;
    /**
     * Packs seen by the scan that are not in mDevices. Each entry keeps its raw advertisement hex
     * in versions so that a change can be detected. searchState empties this list whenever
     * scanning starts or stops.
     */
    public List<SearchResult> searchBle = new ArrayList<>();
    /**
     * Optional listener, called from the scan callback after searchBle gains an entry or after a
     * listed pack's name changes; null means nobody is told.
     */
    private OnAddBLE onAddBLE;
    private BlueWindowHint hintDialog;//打开蓝牙的提示弹窗

    /**
     * Returns null until the first onCreate has run.
     */
    public static ConnectTypeActivity getInstance() {
        return connectTypeActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_type);
        sharedPreferences = getSharedPreferences("XlinkOfficiaDemo", MODE_PRIVATE);

        // The instance is published before any listener is registered, so callbacks that arrive
        // through getInstance already find this instance.
        connectTypeActivity = this;

        // When the adapter turns on or off, the screen rechecks the adapter only if it is showing
        // (rescanning or prompting the user). The change is re-posted on EventBus as a MessageWrap
        // in either case.
        ClientManager.getClient().registerBluetoothStateListener(bluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                if (isShowListActivity)
                    checkBlue();

                BluetoothLog.e(String.format("onBluetoothStateChanged %b", openOrClosed));
                MessageWrap messageWrap = new MessageWrap("BROADCAST_RECVPIPE_TYPE_BLE_STATE", openOrClosed);
                EventBus.getDefault().post(messageWrap);
            }
        });

        init();

        bindReceiver();

        // Registered after init, so mDevices and mAdapter already exist when a disconnect event
        // reaches getEventMessage on the main thread.
        EventBus.getDefault().register(this);

        Log.e(TAG, "onCreate: ++++++");
    }

    /**
     * 绑定广播
     */
    private void bindReceiver() {
        // onReceive acts only on SETINFO and RUNINFO. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps from reaching the receiver.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO");//运行数据
        myIntentFilter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V");//运行数据
        myIntentFilter.addAction("BROADCAST_RECVPIPE_TYPE_VERSION");//版本信息
        myIntentFilter.addAction("BROADCAST_RECVPIPE_TYPE_PWD");//校验密码
        myIntentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO");//读取配置
        myIntentFilter.addAction("CMD_HEAD_WRITE_8110_ACTION");
        myIntentFilter.addAction("CMD_HEAD_READ_8103_ACTION");
        mContext.registerReceiver(broadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void init() {
        tvVersion = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvVersion);
        tvNowValue = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvNowValue);
        circle_progress_bar = findViewById(com.inuker.bluetooth.junhengbao.R.id.circle_progress_bar);
        dial_progress_bar = findViewById(com.inuker.bluetooth.junhengbao.R.id.dial_progress_bar);
        imgZhiZhen = findViewById(com.inuker.bluetooth.junhengbao.R.id.imgZhiZhen);
        tvDYValue = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvDYValue);
        tvDLValue = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvDLValue);
        tvGLValue = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvGLValue);
        llSingleUnit = findViewById(com.inuker.bluetooth.junhengbao.R.id.llSingleUnit);
        llSingleUnit.setOnClickListener(this);
        tvSingleUnit = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvSingleUnit);

        llParallel = findViewById(com.inuker.bluetooth.junhengbao.R.id.llParallel);
        llParallel.setOnClickListener(this);
        tvParallel = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvParallel);

        llSeries = findViewById(com.inuker.bluetooth.junhengbao.R.id.llSeries);
        llSeries.setOnClickListener(this);
        tvSeries = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvSeries);

        tvNumber = findViewById(R.id.tvNumber);
        listView = findViewById(com.inuker.bluetooth.junhengbao.R.id.listview);

        tvdianchileixingmian = findViewById(com.inuker.bluetooth.junhengbao.R.id.tvdianchileixingmian);

        // Shows "V " followed by the package versionName, or "V 0.0" when getVersion cannot read
        // the package info.
        tvVersion.setText("V " + getVersion(this));
        tvVersion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Developer mode needs five clicks. A click more than 3000 ms after
                // firstClickVersionTime restarts the count at 1; because firstClickVersionTime
                // starts at 0, the very first click always restarts it. Example: clicks at t,
                // t+0.5 s, t+1 s and t+2 s bring the count to 4, and the next click reaches 5. The
                // fifth click is counted without a time check; it resets the count to 0 and opens
                // checkDeveloper.
                iClickVersionCount++;
                long timeNow = System.currentTimeMillis();
                if (iClickVersionCount == 5) {
                    Log.e("MainBLEListActivity", "进入开发者模式");

                    iClickVersionCount = 0;
                    firstClickVersionTime = timeNow;
                    checkDeveloper();
                } else {
                    if (timeNow - firstClickVersionTime > 3000) {
                        iClickVersionCount = 1;
                        firstClickVersionTime = timeNow;
                    }
                    Log.e("MainBLEListActivity", "点击Version:距离进入开发者模式，还差" + (5 - iClickVersionCount) + "次");
                }
            }
        });

        //隐私政策、服务协议
        findViewById(R.id.tvYinSi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, ServicePolicyInfoActivity.class));
            }
        });

        findViewById(com.inuker.bluetooth.junhengbao.R.id.img_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter receives mDevices itself, not a copy, so the add, remove and setState calls
        // made later in this class show up after notifyDataSetChanged.
        mAdapter = new DeviceRecordListAdapter(this, mDevices);
        listView.setAdapter(mAdapter);
        mAdapter.setOnItemClick(new DeviceRecordListAdapter.OnItemClick() {
            @Override
            public void setOnItemClick(View v, int pos) {//点击跳转页面
                // A pack that is not yet connected gets a regulator; if it was in state 3 it goes
                // back to 1, and only that case redraws the list. A connected pack (state 2) opens
                // MainControlActivity with tag 0 instead. Either way the clicked entry becomes
                // nowSelectDevice.
                if (mDevices.get(pos).getState() != 2) {
                    setBleCombination(mDevices.get(pos).getAddress(), false);
                    if (mDevices.get(pos).getState() == 3) {//判断是否是搜索过来不是连接状态不用更新所有列表
                        mDevices.get(pos).setState(1);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    startActivity(new Intent(mContext, MainControlActivity.class).putExtra("tag", 0));
                }

                nowSelectDevice = mDevices.get(pos);
            }

            @Override
            public void setOnItemStateClick(String address, int pwd, int postion) {
                // pwd is the action code passed by the adapter. Code 0 starts a connection except
                // in single-unit mode ("0"). Code 1 does nothing. Codes 2 and 3 both disconnect
                // the pack and forget it.
                switch (pwd) {
                    case 0://点击蓝牙设备
                        if (!getValueBySharedPreferences("CONNECT_TYPE").equals("0")) {//单机模式无需考虑其他情况
                            setBleCombination(mDevices.get(postion).getAddress(), false);
                        }
                        break;
                    case 1://蓝牙正在连接中
                        break;
                    case 2://蓝牙已连接
                    case 3://删除记录的蓝牙设备
                        ClientManager.getClient().disconnect(address);

                        // After the entry is removed, the saved list is rebuilt from what is left,
                        // so BLE_MAC_LIST always matches mDevices. Then the regulator is closed,
                        // the count is refreshed, and the per-address "address//type" value in the
                        // application preferences is cleared.
                        mDevices.remove(postion);
                        String bleMacList = "";
                        for (int i = 0; i < mDevices.size(); i++) {
                            bleMacList += mDevices.get(i).getNameLong() + "," + mDevices.get(i).getAddress() + ";";
                        }
                        saveValueBySharedPreferences("BLE_MAC_LIST", bleMacList);

                        mAdapter.notifyDataSetChanged();
                        removeBLE(address);
                        tvNumber.setText("" + mDevices.size());

                        DemoApplication.getInstance().saveValueBySharedPreferences(address + "//type", "");
                        break;
                }
            }
        });
        // Loads the saved packs before the saved connection type is restored, so that the list and
        // its count are filled before the highlight changes.
        upBLEList();

        // Restores which of the three buttons is highlighted from the saved CONNECT_TYPE digit.
        String connectType = getValueBySharedPreferences("CONNECT_TYPE");
        if (connectType != "") {
            upConnectType(Integer.parseInt(connectType));
        }
    }

    /**
     * 连接蓝牙
     * @param address
     * @param isFind  是否是扫描跳转进来的
     */
    public void setBleCombination(String address, boolean isFind) {
        // Nothing happens if a regulator already exists for the address, so repeated clicks or
        // reconnect passes never create a second one. The isFind flag is captured by the callbacks
        // below and only read when notifications are confirmed.
        if (bleCombination.get(address) == null) {
            BluetoothRegulate bleRegulate = new BluetoothRegulate(address, mContext, new BluetoothRegulate.OnConnectListener() {

                @Override
                public void onBLEConnect(String address, boolean type) {
                    Log.e(TAG, "onBLEConnect: " + address + type);
                    // A drop, an MTU failure and a service-discovery failure all recover the same
                    // way: close and remove the regulator, then mark the pack state 3. A later
                    // click or upBLEList call can then create a new regulator.
                    if (!type) {//断开
                        removeBLE(address);
                        upBLEConnectState(address, 3);
                    }
                }

                @Override
                public void onSetMTU(String address, boolean status) {
                    Log.e(TAG, "onSetMTU: " + address + status);
                    if (!status) {
                        removeBLE(address);
                        upBLEConnectState(address, 3);
                    }
                }

                @Override
                public void onGetSever(String address, boolean status) {
                    Log.e(TAG, "onGetSever: " + address + status);
                    if (!status) {
                        removeBLE(address);
                        upBLEConnectState(address, 3);
                    }
                }

                @Override
                public void onSendDataResult(String address, boolean status) {
                    //发送数据结果
                }

                @Override
                public void onNotifyRsp(String address, boolean status, String time) {
                    Log.e("TAG", "setOnItemStateClick: 测试连接速度，上层接口接收到，开始准备跳转页面");
                    // Success means notifications are set up on the pack. Failure closes the
                    // regulator, marks the pack state 3 and shows the failure code carried in
                    // time.
                    if (status) {

                        for (int i = 0; i < mDevices.size(); i++) {
                            // 判断这个页面是否是 OTA 重连跳转过来的
                            if (mDevices.get(i).isChangeName() && mDevices.get(i).getAddress().equalsIgnoreCase(address)) {
                                // During a reconnect for a pack flagged changeName, the new name
                                // is sent when mCharacterName is set and the pack is disconnected
                                // again. The return here skips the page jump, the saved-list
                                // update, the state change and the loading-dialog dismissal.
                                // getEventMessage then handles the resulting disconnect. Outside a
                                // reconnect, the flag is cleared and needClear is set, so a later
                                // drop marks the pack state 3.
                                if (isReconnect == true) {
                                    if (bleCombination.get(address).mCharacterName != null)
                                        bleCombination.get(address).sendChangeName("?");

                                    if (mDevices.get(i).isChangeName())
                                        ClientManager.getClient().disconnect(address);
                                    return;
                                } else {
                                    sendBroadcast(true);
                                    mDevices.get(i).setChangeName(false);
                                    mDevices.get(i).setNeedClear(true);
                                }
                            }
                        }

                        // Only a connection started from a scan opens MainControlActivity with tag
                        // 1 and adds nowSelectDevice to mDevices, and only when the MAC is not
                        // already listed, so no duplicate entry appears.
                        if (isFind) {
                            Log.e("TAG", "setOnItemStateClick: 测试连接速度，开始跳转页面，准备到下个页面");
                            startActivity(new Intent(mContext, MainControlActivity.class).putExtra("tag", 1));
                            boolean isHaveDev = false;
                            for (int i = 0; i < mDevices.size(); i++) {
                                if (mDevices.get(i).getAddress().equalsIgnoreCase(address)) {
                                    isHaveDev = true;
                                    break;
                                }
                            }
                            if (!isHaveDev)
                                mDevices.add(nowSelectDevice);
                        }
                        // The list is saved before upBLEConnectState runs, so a newly added pack
                        // is stored even if that call later recreates its regulator.
                        String bleMacList = "";
                        for (int i = 0; i < mDevices.size(); i++) {
                            bleMacList += mDevices.get(i).getNameLong() + "," + mDevices.get(i).getAddress() + ";";
                        }
                        saveValueBySharedPreferences("BLE_MAC_LIST", bleMacList);
                        upBLEConnectState(address, 2);
                    } else {
                        showToast(getString(R.string.guangbo_shibai) + ",code：" + time);
                        removeBLE(address);
                        upBLEConnectState(address, 3);
                    }
                    // Every path through onNotifyRsp that reaches this line closes the loading
                    // dialog; the reconnect branch above returns earlier and leaves it open.
                    loadingDialog.dismissAndTime();
                }

                @Override
                public void onNotifyOTA(String address, boolean status, byte[] data) {
                    //支持ota升级的数据返回会回调到这里，返回的数据会通过广播发出去
                    sendBroadcast(new Intent("BROADCAST_OTA").putExtra("OTA_RECEIVE_DATA", data).putExtra("BLE_MAC", address));
                }

                @Override
                public void onSendOutTime(String address, boolean status) {
                    // A send timeout is reported to listeners through a broadcast and also closes
                    // the loading dialog.
                    sendBroadcast(new Intent("BROADCAST_SEND_TIMEOUT"));
                    loadingDialog.dismissAndTime();
                }

                @Override
                public void onChangeName(String address, boolean statue, String name) {
                    // 更改名称的监听
                    if (statue) {
                        for (int i = 0; i < mDevices.size(); i++) {
                            if (mDevices.get(i).getAddress().equalsIgnoreCase(address)) {
                                mDevices.get(i).setName(name);
                                String bleMacList = bleMacList();
                                saveValueBySharedPreferences("BLE_MAC_LIST", bleMacList);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    sendBroadcast(new Intent("BROADCAST_SEND_CHANGE_NAME").putExtra("MAC", address).putExtra("STATE", statue));
                }
            });
            bleCombination.put(address, bleRegulate);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Single unit bypasses the confirmation dialog and selectTypeHintWindow's busy check;
        // selectSingleUnit runs its own check for state-1 packs instead.
        if (id == com.inuker.bluetooth.junhengbao.R.id.llSingleUnit) {
            selectSingleUnit();
        } else if (id == com.inuker.bluetooth.junhengbao.R.id.llParallel) {
            selectTypeHintWindow(getString(R.string.binglian_tishi), 1);
        } else if (id == com.inuker.bluetooth.junhengbao.R.id.llSeries) {
            selectTypeHintWindow(getString(R.string.chuanlian_tishi), 2);
        }
    }

    private void selectTypeHintWindow(String hitStr, int pwd) {
        // While any pack is in state 1 (a connection being started), the request is dropped
        // without a dialog, so the list is never cleared in the middle of a connection.
        boolean isOpenBle = false;
        //判断是否有Ble设备在连接中，就不需要弹窗
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getState() == 1) {
                isOpenBle = true;
                break;
            }
        }

        if (isOpenBle) {
            return;
        }
        String type = getValueBySharedPreferences("CONNECT_TYPE");
        // Picking the type that is already saved applies it directly and reopens
        // MainBLEListActivity. Any other type asks for confirmation first, because switching types
        // clears the remembered packs.
        if (type.equals("" + pwd)) {
            switch (pwd) {
                case 0:
                    selectSingleUnit();
                    break;
                case 1:
                    selectParallelConnection();
                    break;
                case 2:
                    selectSeriesConnection();
                    break;
            }
        } else {
            new SelectTypeWindowHint(mContext, R.style.dialog_style, new SelectTypeWindowHint.PeriodListener() {
                //连接方式切换提示
                @Override
                public void confirmListener() {
                    switch (pwd) {
                        case 0:
                            selectSingleUnit();
                            break;
                        case 1:
                            selectParallelConnection();
                            break;
                        case 2:
                            selectSeriesConnection();
                            break;
                    }
                }

                @Override
                public void cancelListener() {

                }
            }, hitStr, true).show();
        }
    }


    /**
     * 更新当前电池电量展示
     *
     * @param mNowSOC 传递的电量
     */
    private void updateNowValue(float mNowSOC) {
        // 65535 is treated as "no value": the label shows "--", both progress views go to 0, and
        // the needle swings back to -110 degrees.
        if (mNowSOC == 65535) {
            tvNowValue.setText("--");
            circle_progress_bar.setValue(0);
            dial_progress_bar.setValue(0);
            startAnimator(imgZhiZhen.getRotation(), -110, 1000);
        } else {
            tvNowValue.setText(MiscUtil.getSOCData(mNowSOC) + "%");
            circle_progress_bar.setValue(mNowSOC);
            dial_progress_bar.setValue(mNowSOC);
            // Maps 0 to 100 percent onto -110 to +110 degrees. Example: 50 gives 50 / 100 × 220 −
            // 110 = 0 degrees (straight up), and 75 gives 55 degrees.
            float mZhiZhenDu = mNowSOC / 100f * 220 - 110;
            startAnimator(imgZhiZhen.getRotation(), mZhiZhenDu, 1000);
        }
    }

    /**
     * 开始指针动画
     * <p>
     * start:开始角度  end：结束角度
     */
    private void startAnimator(float start, float end, long during) {
        // The animation starts from the needle's current rotation, so a new reading turns the
        // needle smoothly from where it is even if an earlier animation is still running.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end);
        valueAnimator.setDuration(during);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                String value = animation.getAnimatedValue().toString();
                float now = Float.parseFloat(value);

                if (imgZhiZhen != null) {
                    imgZhiZhen.setRotation(now);
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * 切换连接状态,更新UI
     */
    private void upConnectType(int position) {
        // Exactly one button gets the "hight" drawable and white text; the other two get "low"
        // drawables and black text. Values other than 0, 1 and 2 leave the buttons unchanged.
        switch (position) {
            case 0:
                llSingleUnit.setBackgroundResource(R.drawable.danzuhight);
                llParallel.setBackgroundResource(R.drawable.binlianlow);
                llSeries.setBackgroundResource(R.drawable.chuanlianlow);
                tvSingleUnit.setTextColor(getResources().getColor(R.color.color_white));
                tvParallel.setTextColor(getResources().getColor(R.color.color_black));
                tvSeries.setTextColor(getResources().getColor(R.color.color_black));
                break;
            case 1:
                llSingleUnit.setBackgroundResource(R.drawable.danzulow);
                llParallel.setBackgroundResource(R.drawable.binlianhight);
                llSeries.setBackgroundResource(R.drawable.chuanlianlow);
                tvSingleUnit.setTextColor(getResources().getColor(R.color.color_black));
                tvParallel.setTextColor(getResources().getColor(R.color.color_white));
                tvSeries.setTextColor(getResources().getColor(R.color.color_black));
                break;
            case 2:
                llSingleUnit.setBackgroundResource(R.drawable.danzulow);
                llParallel.setBackgroundResource(R.drawable.binlianlow);
                llSeries.setBackgroundResource(R.drawable.chuanlianhight);
                tvSingleUnit.setTextColor(getResources().getColor(R.color.color_black));
                tvParallel.setTextColor(getResources().getColor(R.color.color_black));
                tvSeries.setTextColor(getResources().getColor(R.color.color_white));
                break;
        }
    }

    /**
     * 根据SP数据更新列表信息
     */
    private void upBLEList() {
        // BLE_MAC_LIST holds "name,mac;" pairs. Each pair is split on "," to get the name (index
        // 0) and the MAC (index 1), and a SearchResult marked as a record is added when the MAC is
        // not already present.
        String BLEMac = getValueBySharedPreferences("BLE_MAC_LIST");
        String[] BLEMacList = BLEMac.split(";");
        if (!BLEMac.equals("")) {
            boolean isHaveMac = false;
            for (int i = 0; i < BLEMacList.length; i++) {
                for (int j = 0; j < mDevices.size(); j++) {
                    if (mDevices.get(j).getAddress().equals(BLEMacList[i].split(",")[1])) {
                        isHaveMac = true;
                    }
                }
                if (!isHaveMac) {
                    SearchResult result = new SearchResult(BLEMacList[i].split(",")[1], BLEMacList[i].split(",")[0]);
                    result.setRecord(true);
                    mDevices.add(result);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        tvNumber.setText("" + mDevices.size());

        // Every listed pack whose status is not 2 (connected) gets a regulator and is shown as
        // state 1. Packs that are already connected keep their current state.
        for (int i = 0; i < mDevices.size(); i++) {
            Log.e(TAG, "upBLEList: " + mDevices.get(i).getAddress() + "蓝牙连接状态" + ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()));
            if (ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()) != 2) {
                setBleCombination(mDevices.get(i).getAddress(), false);
                upBLEConnectState(mDevices.get(i).getAddress(), 1);
            }
        }
    }

    /**
     * 更新当前记录中蓝牙的状态
     *
     * @param Address
     * @param state
     */
    private void upBLEConnectState(String Address, int state) {
        // Sets the state of the first entry whose MAC matches exactly. A report of state 2 for a
        // pack with no regulator is handled differently: the link is dropped and a fresh regulator
        // is created, and the state is not set to 2.
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getAddress().equals(Address)) {
                if (state == 2) {
                    if (bleCombination.get(Address) == null) {//关闭异常断开连接
                        ClientManager.getClient().disconnect(Address);
                        setBleCombination(Address, false);
                    } else {
                        mDevices.get(i).setState(state);
                    }
                } else {
                    mDevices.get(i).setState(state);
                }
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
        // Sent even when no entry matches, so listeners always learn the state that was reported
        // for the MAC.
        sendBroadcast(new Intent("BLE_CONNECT").putExtra("BLE_CONNECT_STATE", state).putExtra("BLE_MAC", Address));
    }

    /**
     * 选择单机
     */
    private void selectSingleUnit() {
        // Does nothing while any pack is in state 1, the same rule selectTypeHintWindow applies to
        // the other two types.
        for (int i = 0; i < mDevices.size(); i++)
            if (mDevices.get(i).getState() == 1)
                return;

        // disconnectClearData compares against the saved type, so it must run before CONNECT_TYPE
        // is overwritten. Otherwise the list would never be cleared.
        disconnectClearData("0");
        saveValueBySharedPreferences("CONNECT_TYPE", "0");

        upConnectType(0);
        startActivity(new Intent(mContext, MainBLEListActivity.class));
    }

    /**
     * 选择并联
     */
    private void selectParallelConnection() {

        // No state-1 check here; selectTypeHintWindow has already done it before this is called.
        disconnectClearData("1");
        saveValueBySharedPreferences("CONNECT_TYPE", "1");

        upConnectType(1);
        startActivity(new Intent(mContext, MainBLEListActivity.class));
    }

    /**
     * 选择串联
     */
    private void selectSeriesConnection() {
        disconnectClearData("2");
        saveValueBySharedPreferences("CONNECT_TYPE", "2");

        upConnectType(2);
        startActivity(new Intent(mContext, MainBLEListActivity.class));
    }

    /**
     * 删除列表内容
     *
     * @param type
     */
    private void disconnectClearData(String type) {
        //删除所有列表的蓝牙设备，并且断开连接
        if (!getValueBySharedPreferences("CONNECT_TYPE").equals(type)) {
            // Runs only when the requested type differs from the saved one. Connected packs are
            // disconnected, every regulator is closed, and both the in-memory list and the saved
            // list are emptied.
            for (int i = 0; i < mDevices.size(); i++) {
                if (ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()) == 2) {
                    ClientManager.getClient().disconnect(mDevices.get(i).getAddress());
                }
                removeBLE(mDevices.get(i).getAddress());
            }
            saveValueBySharedPreferences("BLE_MAC_LIST", "");
            mDevices.clear();
            mAdapter.notifyDataSetChanged();
        }
        // The count is refreshed in both cases, so it also stays correct when the type did not
        // change.
        tvNumber.setText("" + mDevices.size());
    }

    /**
     * 删除列表中蓝牙设备，刷新列表
     *
     * @param Address
     */
    public void deleteBLE(String Address) {

        // Matches the MAC without regard to case, closes the regulator of each match, and then
        // rewrites BLE_MAC_LIST from the entries that remain.
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getAddress().equalsIgnoreCase(Address)) {
                mDevices.remove(i);
                removeBLE(Address);
            }
        }

        String bleMacList = "";
        for (int i = 0; i < mDevices.size(); i++) {
            bleMacList += mDevices.get(i).getNameLong() + "," + mDevices.get(i).getAddress() + ";";
        }
        saveValueBySharedPreferences("BLE_MAC_LIST", bleMacList);
    }

    /**
     * EventBus订阅消息
     * threadMode：处理消息的线程
     * Subscribe：推送的消息
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEventMessage(MessageWrap message) {
        // Only disconnect events (blState false) are handled. An event is matched to a pack by
        // comparing msgCode with its MAC, ignoring case; events that match no pack change nothing.
        boolean status = message.getBlState();
        if (!status) {
            for (int i = 0; i < mDevices.size(); i++) {
                if (message.getMsgCode().equalsIgnoreCase(mDevices.get(i).getAddress())) {
                    if (isReconnect && mDevices.get(i).isChangeName()) {
                        String mac = mDevices.get(i).getAddress();
                        mDevices.get(i).setNeedClear(false);
                        // During a rename reconnect, needClear is cleared and the same regulator
                        // is asked to connect again after a 1000 ms pause on a separate thread,
                        // instead of marking the pack as dropped. isReconnect is reset afterwards
                        // whether or not a regulator was found.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    sleep(1000);
                                    if (bleCombination.get(mac) != null)
                                        bleCombination.get(mac).connectDevice();
                                    else
                                        Log.e(TAG, "run: 连接对象为空，所以不连接");
                                    isReconnect = false;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                        return;
                    }

                    // Packs without needClear keep their state and regulator after the drop. Only
                    // packs marked by onNotifyRsp move to state 3 and have their regulator closed.
                    if (!mDevices.get(i).isNeedClear())
                        return;

                    mDevices.get(i).setState(3);
                    removeBLE(mDevices.get(i).getAddress());
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Created as a field, so it is bound to the main thread's looper, and runnableSendTime can
     * safely touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * 每隔5s发送运行数据读取请求
     **/
    private Runnable runnableSendTime = new Runnable() {

        @Override
        public void run() {
            // Sends the read request built by getReadDataByLocNumber(128, 41) to each pack whose
            // status is 2 and that has a regulator. num counts connected packs even when no
            // regulator exists for them.
            int num = 0;
            for (int i = 0; i < mDevices.size(); i++) {
                if (ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()) == 2) {
                    String message = CreateCtrDataHelper.Companion.getReadDataByLocNumber(128, 41);
                    if (bleCombination.get(mDevices.get(i).getAddress()) != null) {
                        bleCombination.get(mDevices.get(i).getAddress()).startSendData(message);
                    }
                    num++;
                }
            }

            // With no connected pack, the gauges are reset to 0 and the three value labels are
            // blanked, so readings from a pack that dropped do not stay on screen.
            if (num == 0) {
                if (imgZhiZhen == null) return;

                updateNowValue(0);
                tvDYValue.setText("");
                tvDLValue.setText("");
                tvGLValue.setText("");
            }

            // Re-posts itself every 5000 ms only while timeSend is true. onPause clears the flag
            // and removes the pending post, which together stop the loop.
            if (timeSend)
                handler.postDelayed(runnableSendTime, 5000);
        }
    };

    /**
     * 扫描蓝牙设备
     **/
    private void searchDevice() {
        // Results arrive in leScanCallback. Callers must have set bluetoothAdapter first, as
        // checkBlue does.
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    /**
     * 搜索蓝牙
     **/
    public void checkBlue() {
        // 初始化蓝牙工具
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBLE = new BluetoothLeClass(this, bluetoothAdapter);

        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                Log.e("MainBLEActivity", "checkBlue: 蓝牙已打开！");
                searchDevice();
                if (hintDialog != null && hintDialog.isShowing())
                    hintDialog.dismiss();
            } else {
                hintDialog = new BlueWindowHint(mContext, R.style.dialog_style, getString(R.string.xitong_tishi), new BlueWindowHint.PeriodListener() {
                    //确定按钮
                    @Override
                    public void confirmListener() {
                        // Starts the scan only when enable() accepts the request; otherwise a
                        // failure toast is shown.
                        if (turnOnBluetooth())
                            searchDevice();
                        else
                            showToast(getString(R.string.lanya_shibai));
                    }

                    @Override
                    public void cancelListener() {
                    }
                }, getString(R.string.lanya_weikai), true);

                if (!hintDialog.isShowing()) hintDialog.show();
            }
        } else {
            showToast(getString(R.string.buzhichi_lanya));
        }
    }

    /**
     * 设置监听
     *
     * @param onAddBLE
     */
    public void setAddBLE(OnAddBLE onAddBLE) {
        this.onAddBLE = onAddBLE;
    }

    /**
     * 回调接口用于接受搜索的蓝牙信息
     **/
    public interface OnAddBLE {
        /**
         * 搜索到方法，通知更新
         */
        void AddBLE();
    }

    /**
     * 开启蓝牙
     *
     * @return true：开启成功  false：开启失败或不支持蓝牙
     */
    private boolean turnOnBluetooth() {
        // Returns false when the device has no Bluetooth adapter; otherwise returns the result of
        // enable().
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.enable();
        }
        return false;
    }

    /**
     * 扫描蓝牙回调
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BluetoothLog.e("ConnectTypeActivity.leScanCallback:" + device.getAddress() + ",name:" + device.getName());
            SearchResult result = new SearchResult(device);

            String name = result.getName();
            String macAddress = result.getAddress();
            String strScanResult = BaseVolume.bytesToHexString(scanRecord);
            // The advertisement is turned into hex, two characters per byte. A length above 32
            // therefore means at least 34 characters, which substring(28, 34) needs. Those six
            // characters (bytes 14 to 16) are compared, ignoring case, with a fixed pattern.
            boolean _isOk = (strScanResult.length() > 32 && strScanResult.substring(28, 34).equalsIgnoreCase("4A4842"));

            //过滤不按规则命名的蓝牙
            if (name.indexOf(strBLESign) >= 0 || _isOk) {

                // A pack already in searchBle whose advertisement changed makes the scan restart;
                // searchState clears searchBle, so the next advertisement adds the pack again. A
                // name change alone updates the entry, saves the list and notifies onAddBLE.
                for (int i = 0; i < searchBle.size(); i++) {//判断在搜索列表中是否存在
                    if (searchBle.get(i).getAddress().equalsIgnoreCase(macAddress)) {
                        if (!searchBle.get(i).getVersions().equalsIgnoreCase(strScanResult)) {
                            searchState(false);
                            searchState(true);
                            return;// searchState emptied searchBle; the next advertisement adds the pack again
                        }
                        if (!searchBle.get(i).getName().equals(name)) {
                            searchBle.get(i).setName(name);
                            String bleMacList = bleMacList();
                            saveValueBySharedPreferences("BLE_MAC_LIST", bleMacList);
                            mAdapter.notifyDataSetChanged();

                            if (onAddBLE != null)
                                onAddBLE.AddBLE();
                        }
                        return;
                    }
                }

                // Listed packs never go into searchBle. A changed advertisement restarts the scan
                // and stores the new hex in versions. A changed name is applied and saved only
                // when the pack is not connected (status 2), so a connected pack keeps its name.
                for (int i = 0; i < mDevices.size(); i++) {//判断在连接列表中是否存在
                    if (mDevices.get(i).getAddress().equalsIgnoreCase(macAddress)) {
                        if (!mDevices.get(i).getVersions().equalsIgnoreCase(strScanResult)) {
                            searchState(false);
                            searchState(true);
                            mDevices.get(i).versions = strScanResult;
                        }
                        if (!mDevices.get(i).getName().equals(name)) {
                            Log.e(TAG, "onLeScan: 前后名称的对比" + mDevices.get(i).getName() + "  " + name);
                            int connectType = ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress());
                            if (connectType == 2) {
                                return;
                            }

                            mDevices.get(i).setName(name);
                            String bleMacList = bleMacList();
                            saveValueBySharedPreferences("BLE_MAC_LIST", bleMacList);
                            mAdapter.notifyDataSetChanged();

                            if (onAddBLE != null)
                                onAddBLE.AddBLE();
                        }
                        return;
                    }
                }

                // A new matching pack keeps its advertisement hex for later comparison, is added
                // to searchBle, and the listener is notified.
                result.versions = strScanResult;
                searchBle.add(result);

                if (onAddBLE != null)
                    onAddBLE.AddBLE();
            }
        }
    };

    /**
     * 蓝牙搜索状态
     *
     * @param Search
     */
    public void searchState(boolean Search) {
        // Both starting and stopping clear searchBle, so a restart (false then true) always begins
        // with an empty list.
        if (Search) {//开启搜索
            bluetoothAdapter.startLeScan(leScanCallback); //扫描蓝牙设备
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);//停止扫描
        }
        searchBle.clear();
    }

    /**
     * 广播接收数据
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent myIntent) {
            String action = myIntent.getAction();
            // While the screen is showing, each connected pack with a regulator is sent the
            // request built by getReadDataByLocNumber(0, 62). Packs without a regulator are
            // skipped.
            if (action.equalsIgnoreCase("BROADCAST_RECVPIPE_TYPE_SETINFO")) {//设置参数用来校验连接的断开
                if (isShowListActivity) {
                    for (int i = 0; i < mDevices.size(); i++) {
                        int connectType = ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress());
                        if (connectType == 2) {
                            String readPassword = CreateCtrDataHelper.Companion.getReadDataByLocNumber(0, 62);
                            if (bleCombination.get(mDevices.get(i).getAddress()) != null) {
                                bleCombination.get(mDevices.get(i).getAddress()).startSendData(readPassword);
                            }
                        }
                    }
                }
            }
            if (action.equalsIgnoreCase("BROADCAST_RECVPIPE_TYPE_RUNINFO")) {//更新数据展示
                // Combines the latest run and setting registers of every connected pack that has
                // data in DataAnalysisHelper. xiShu scales raw values by 0.1. mSingleSOCData
                // starts at 1000 so that any real reading is smaller and becomes the running
                // minimum.
                double dianYaSum = 0;//总电压
                double dianLiuSum = 0;//总电流
                double gongLuSum = 0;//电量总和
                double dianGuliSum = 0;//容量总和
                int dengYuanShu = 0;//有设备数量
                double xiShu = 0.1;
                double mSingleSOCData = 1000;
                float mNowSOC = 0;
                String connectType = getValueBySharedPreferences("CONNECT_TYPE");
                for (int i = 0; i < mDevices.size(); i++) {
                    int connectTypeDev = ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress());
                    // 判断是否为连接状态，以及是否有蓝牙连接
                    if (connectTypeDev == 2 && DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()) != null) {
                        if (DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun() != null
                                && DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadSet() != null) {
                            // If any connected pack has fewer than 60 run registers or fewer than
                            // 39 setting registers, the whole update is dropped with return, and
                            // the display keeps its previous values.
                            if (DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().size() < 60 || DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadSet().size() < 39) {
                                return;
                            } else {
                                // Setting registers 12 and 14 are scaled by 0.001 and formatted to
                                // two decimals before comparison. Example: raw 3710 and 2710 give
                                // "3.71" and "2.71", which selects 3.472. Other pairs keep the
                                // factor at 1.
                                String fxishu0 = String.format("%.2f", DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadSet().get(12) * 0.001f);
                                String fxishu1 = String.format("%.2f", DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadSet().get(14) * 0.001f);
                                double dinagChiTiaoZhengXiShu = 1;
                                // 按设置参数调整电流系数
                                if (fxishu0.equals("3.71") && fxishu1.equals("2.71"))
                                    dinagChiTiaoZhengXiShu = 3.472;
                                else if (fxishu0.equals("3.72") && fxishu1.equals("2.72"))
                                    dinagChiTiaoZhengXiShu = 3.37;

                                // Run register 41 is treated as offset by 30000. Example: raw
                                // 30150 gives (150) × 0.1 = 15.0, or 52.08 with the 3.472 factor;
                                // raw 29900 gives −10.0, so the sign survives because no abs is
                                // taken.
                                double dangqiandianLiu = ((DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().get(41) - 30000) * xiShu * dinagChiTiaoZhengXiShu);
                                dianLiuSum += dangqiandianLiu;
                                double gongLu = Math.abs(xiShu * DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().get(42));
                                gongLuSum += gongLu;
                                double dianYa = Math.abs(xiShu * DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().get(40));
                                dianYaSum += dianYa;

                                dengYuanShu++;

                                double dayuan_dianliang_guli = Math.abs(xiShu * DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().get(48));
                                dianGuliSum += dayuan_dianliang_guli;

                                // Run register 42, scaled by 0.1, also feeds gongLuSum. Here the
                                // smallest value across packs is kept; series mode shows that
                                // minimum.
                                double mSOC = Math.abs(xiShu * DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().get(42));
                                if (mSOC < mSingleSOCData) {
                                    mSingleSOCData = Math.abs(xiShu * DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().get(42));
                                }

                                // Setting register 9 picks one of three label strings; any other
                                // value shows "--". With several packs, the last one processed
                                // sets the label.
                                int fenliXingShi = DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadSet().get(9);
                                if (fenliXingShi == 0) {

                                    tvdianchileixingmian.setText(Editable.Factory.getInstance().newEditable(getString(R.string.linsuan_tieli)));
                                } else if (fenliXingShi == 1) {
                                    tvdianchileixingmian.setText(Editable.Factory.getInstance().newEditable(getString(R.string.san_yuan_li)));
                                } else if (fenliXingShi == 2) {
                                    tvdianchileixingmian.setText(Editable.Factory.getInstance().newEditable(getString(R.string.tai_suanli)));
                                } else {
                                    tvdianchileixingmian.setText("--");
                                }

                                // In single-unit mode the loop stops after the first pack with
                                // usable data, so dengYuanShu is at most 1 and the averages below
                                // equal that pack's values.
                                if (Integer.parseInt(connectType) == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }

                if (dengYuanShu > 0) {
                    // mNowSOC is the mean of register 42 × 0.1 across packs, rounded half-up to
                    // one decimal. Example: raw 805 and 790 give 80.5 and 79.0, so (80.5 + 79.0) /
                    // 2 = 79.75, which becomes 79.8.
                    mNowSOC = new BigDecimal(gongLuSum / dengYuanShu).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

                    // If no pack produced a value below 1000, the sentinel is replaced with 0 so
                    // the gauge never shows 1000.
                    if (mSingleSOCData == 1000) {
                        mSingleSOCData = 0;
                    }

                    if (connectType != null) {
                        // Capacity is always summed. Parallel mode sums current and averages
                        // voltage, series mode sums voltage and averages current, and single-unit
                        // mode averages both over its one pack.
                        switch (Integer.parseInt(connectType)) {
                            case 0:
                                tvDLValue.setText(new BigDecimal(dianLiuSum / dengYuanShu).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "A");
                                tvDYValue.setText(new BigDecimal(dianYaSum / dengYuanShu).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "V");
                                tvGLValue.setText(new BigDecimal(dianGuliSum).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "Ah");
                                updateNowValue(mNowSOC);
                                break;
                            case 1:
                                tvDLValue.setText(new BigDecimal(dianLiuSum).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "A");
                                tvDYValue.setText(new BigDecimal(dianYaSum / dengYuanShu).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "V");
                                tvGLValue.setText(new BigDecimal(dianGuliSum).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "Ah");
                                updateNowValue(mNowSOC);
                                break;
                            case 2:
                                tvDLValue.setText(new BigDecimal(dianLiuSum / dengYuanShu).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "A");
                                tvDYValue.setText(new BigDecimal(dianYaSum).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "V");
                                tvGLValue.setText(new BigDecimal(dianGuliSum).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "Ah");
                                // Series mode drives the gauge with the lowest pack reading
                                // instead of the mean. Example: packs at 80.5 and 79.0 show 79.0.
                                updateNowValue(new BigDecimal(mSingleSOCData).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Set by reconnect and reset after the delayed reconnect in getEventMessage. While it is true,
     * onNotifyRsp and getEventMessage treat rename-flagged packs as reconnecting rather than as
     * newly connected or dropped.
     */
    public boolean isReconnect = false;

    /** Code handed to LiveDataActivity.popupPlayer when a firmware upgrade fails. */
    public static final int OTA_FAIL = 2;

    /** Whether the selected pack's link is up (Kotlin reads it as isBleConnect). */
    public Boolean getIsBleConnect() {
        // Returns false when no pack has been clicked yet.
        return nowSelectDevice != null && ClientManager.getClient().getConnectStatus(nowSelectDevice.getAddress()) == 2;
    }

    /**
     * 获取App版本号
     *
     * @param context
     * @return
     */
    private String getVersion(Context context) {
        // Any failure while reading package info is logged, and "0.0" is returned instead.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "0.0";
        }
    }

    /**
     * 进入开发者模式
     */
    private void checkDeveloper() {
        // Once IS_DEVELOPER_CHECKED is true, later attempts only show a toast. The dialog's
        // onClick stores true without reading pwd, and cancelling leaves the flag unset.
        if (!SharedPreferencesUtil.queryBooleanValue(sharedPreferences, "IS_DEVELOPER_CHECKED")) {
            CheckDeveloperDialog dialog = new CheckDeveloperDialog(mContext, R.style.dialog_style);
            dialog.setOldPwd("201501");
            dialog.setOnClickListener(new CheckDeveloperDialog.onClickListener() {
                @Override
                public void onClick(String pwd) {
                    SharedPreferencesUtil.keepShared(sharedPreferences, "IS_DEVELOPER_CHECKED", true);
                    showToast(mContext.getString(R.string.jinru_kaifazhe_moshi));
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.show();
        } else {
            showToast(mContext.getString(R.string.yi_jinru_kaifa_moshi));
        }
    }


    /**
     * 重连蓝牙设备
     */
    public void reconnect() {

        // Each rename-flagged pack that is not connected gets a regulator (a no-op if one exists)
        // and is shown as state 1. isReconnect becomes true if at least one pack qualifies.
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).isChangeName() && ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()) != 2) {
                setBleCombination(mDevices.get(i).getAddress(), false);
                mDevices.get(i).setState(1);
                mAdapter.notifyDataSetChanged();
                isReconnect = true;
            }
        }
    }

    /** 记录列表 "名称,MAC;" 全部设备 */
    private String bleMacList() {
        // Builds the BLE_MAC_LIST format from getNameLong and getAddress. Example: two packs give
        // "n1,m1;n2,m2;", and an empty list gives "", which upBLEList treats as nothing saved.
        String bleMacList = "";
        for (int i = 0; i < mDevices.size(); i++) {
            bleMacList += mDevices.get(i).getNameLong() + "," + mDevices.get(i).getAddress() + ";";
        }
        return bleMacList;
    }

    private void sendBroadcast(boolean state) {
        // Tells listeners whether the rename reconnection finished; onNotifyRsp only ever sends
        // true.
        sendBroadcast(new Intent("BROADCAST_CHANGE_NAME_RECONNECTION").putExtra("STATE", state));
    }

    private void removeBLE(String address) {
        // Closing before removing ensures that a regulator dropped from the map no longer holds
        // its connection. The call is a no-op for an address with no regulator.
        if (bleCombination.get(address) != null) {
            bleCombination.get(address).close();
            bleCombination.remove(address);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The post runs only after onResume returns, on this same thread, so timeSend is already
        // true when the runnable checks it and it keeps re-posting.
        handler.post(runnableSendTime);
        timeSend = true;

        isShowListActivity = true;
        checkBlue();
        tvNumber.setText("" + mDevices.size());
        // Cleared so the scan started by checkBlue fills searchBle again from fresh
        // advertisements.
        searchBle.clear();

        // Runs after checkBlue, so rename reconnections start every time the screen becomes
        // visible.
        reconnect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the 5 s polling and turns off the visibility gate. Connections and the scan are
        // left running.
        isShowListActivity = false;
        handler.removeCallbacks(runnableSendTime);
        timeSend = false;
    }

    /**
     * Read by runnableSendTime to decide whether to post itself again. onResume sets it and
     * onPause clears it.
     */
    public boolean timeSend = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate registered (polling, receiver, EventBus, state listener), stops the
        // scan if one was set up, and disconnects every pack still connected. Regulators in
        // bleCombination are not closed here.
        handler.removeCallbacks(runnableSendTime);
        unregisterReceiver(broadcastReceiver);
        EventBus.getDefault().unregister(this);
        ClientManager.getClient().unregisterBluetoothStateListener(bluetoothStateListener);
        if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);//停止扫描
        for (int i = 0; i < mDevices.size(); i++) {
            if (ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()) == 2) {
                ClientManager.getClient().disconnect(mDevices.get(i).getAddress());
            }
        }
    }

}
