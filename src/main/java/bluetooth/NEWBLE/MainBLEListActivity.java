/*
 * Lists BLE devices behind a name filter and lets the user connect or disconnect them. It keeps
 * ConnectTypeActivity's connected list (mDevices) and found list (searchBle) in step with this
 * screen. searchDevice rebuilds the shown rows from those two lists. Row states then change
 * through item taps, the BLE_CONNECT broadcast and EventBus disconnect messages. A Bluetooth state
 * listener, a broadcast receiver and an EventBus subscription are registered in onCreate and
 * released in onDestroy, and onResume re-checks the adapter and refreshes the list.
 */
package bluetooth.NEWBLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bluetooth.ClientManager;
import bluetooth.adapter.DeviceListAdapter;
import bluetooth.otaHelp.BluetoothLeClass;
import bluetooth.view.CheckPwdDialog;

import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.CreateCtrDataHelper;
import com.inuker.bluetooth.data.MessageWrap;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.utils.BluetoothLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.JvmStatic;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainBLEListActivity extends BaseActivity {

    private ImageView shuaxinlanya;
    private DeviceListAdapter mAdapter;
    private ListView mListView;
    /**
     * Rows shown by the adapter; DeviceListAdapter holds this same list object, so it is changed
     * in place and followed by notifyDataSetChanged rather than replaced.
     */
    private List<SearchResult> mDevices = new ArrayList<>();
    /**
     * Last device passed to onItemSelectClick, which also copies it onto ConnectTypeActivity
     * unless the connection cap stops it first.
     */
    public SearchResult nowSelectDevice = null;
    private CheckPwdDialog pwdDialog = null;
    private EditText edScanSign;
    /**
     * Name substring a scanned device must contain before leScanCallback lists it.
     */
    private static final String strBLESign = "JHB";
    private TextView tvSearch;
    private TextView mTvTitle;
    private TextView tvNumber;
    private LinearLayout llNumber;
    /**
     * Holds the most recently created instance for getInstance(); it is assigned in onCreate and
     * cleared in onDestroy.
     */
    private static MainBLEListActivity mainBLEListActivity;
    /**
     * Optional second name filter; while it stays empty, leScanCallback checks only strBLESign.
     */
    private String strBLESignBft = "";
    /**
     * True between onResume and onPause; the Bluetooth state listener only rebuilds the list while
     * this is set.
     */
    private boolean isShowListActivity = true;
    /**
     * Cap used by maximumConnectionNumber: a new connection is refused once 6 shown rows are
     * recorded, connecting or connected.
     */
    private int maxNum = 6;
    /** Registered with the shared client in onCreate and unregistered in onDestroy. */
    private BluetoothStateListener bluetoothStateListener;

    /**
     * Returns null before the first onCreate and after the current instance is destroyed, so
     * callers must check.
     */
    @JvmStatic
    public static MainBLEListActivity getInstance() {
        return mainBLEListActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_ble);
        mainBLEListActivity = this;
        CreateCtrDataHelper.Companion.getReadDataByLocNumber(0x0C, (byte) 1);
        //初始化输入密码弹框
        pwdDialog = new CheckPwdDialog(mContext, R.style.dialog_style);
        pwdDialog.setOnClickListener(onPwdListener);
        initView();
        // The listener is kept in a field so onDestroy can unregister the same object. Bluetooth
        // turning off stops the LE scan, and turning on reruns searchDevice only while the screen
        // is visible. Both cases are forwarded on EventBus.
        ClientManager.getClient().registerBluetoothStateListener(bluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                if (!openOrClosed) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (isShowListActivity) {
                        searchDevice();
                    }
                }
                BluetoothLog.e(String.format("onBluetoothStateChanged %b", openOrClosed));
                //发消息通知监听蓝牙状态服务
                MessageWrap message = new MessageWrap("BROADCAST_RECVPIPE_TYPE_BLE_STATE", openOrClosed);
                EventBus.getDefault().post(message);
            }
        });
        bindReceiver();
        //延迟隐藏软键盘
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mTvTitle.getWindowToken(), 0);
                    }
                });
            }
        }, 600);
        // From here until onDestroy, getEventMessage receives MessageWrap posts on the main
        // thread.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Turns back on the list refresh from the Bluetooth-on event, which onPause turned off.
        isShowListActivity = true;
        // checkBlue rebuilds the list if the adapter is on, connectSucceedSum shows the connected
        // count, and ConnectTypeActivity is then asked to reconnect.
        checkBlue();
        connectSucceedSum();
        ConnectTypeActivity.getInstance().reconnect();
    }

    public BluetoothLeClass mBLE;
    private BluetoothLeScanner mBLEScanner;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * 判断蓝牙是否打开
     */
    public void checkBlue() {
        //获取蓝牙适配器
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A new BluetoothLeClass is made on every call, so on every resume, and replaces the one
        // held in mBLE.
        mBLE = new BluetoothLeClass(this, bluetoothAdapter);
        // A null adapter means the phone has no Bluetooth; an adapter that is off only gets a
        // toast and is not switched on here.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                Log.e("MainBLEActivity", "checkBlue: 蓝牙已打开！");
                searchDevice();
            } else {
                showToast(getString(R.string.queshao_quanxian_tishi));
            }
        } else {
            showToast(getString(R.string.buzhichi_lanya));
        }
    }


    /**
     * Returns false when there is no adapter, otherwise whatever BluetoothAdapter.enable reports.
     */
    private boolean turnOnBluetooth() {
        BluetoothAdapter bAdapt = BluetoothAdapter.getDefaultAdapter();
        if (bAdapt != null) {
            return bAdapt.enable();
        }
        return false;
    }

    /**
     * 初始化配置参数
     */
    private void initView() {
        mTvTitle = (TextView) findViewById(com.horcrux.svg.R.id.title);
        llNumber = (LinearLayout) findViewById(R.id.llNumber);
        tvNumber = (TextView) findViewById(R.id.tvNumber);
        edScanSign = (EditText) findViewById(R.id.edScanSign);
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        mListView = (ListView) findViewById(com.inuker.bluetooth.junhengbao.R.id.listview);
        shuaxinlanya = (ImageView)findViewById(R.id.shuaxinlanya);
        //搜索到的设备列表适配器
        mAdapter = new DeviceListAdapter(this, mDevices);
        mListView.setAdapter(mAdapter);
        // Handles a row's state button. A recorded row reporting state 3 is treated as state 2, so
        // tapping it disconnects and removes the device instead of reconnecting.
        mAdapter.setOnItemClick(new DeviceListAdapter.OnItemClick() {
            @Override
            public void setOnItemStateClick(String address, int state, int position) {
                //如果是蓝牙列表的已连接设备
                if (mDevices.get(position).isRecord() && state == 3) {
                    state = 2;
                }
                switch (state) {
                    case 0:
                    // Rows in state 0 or 3 start a connection unless the cap is reached. The row
                    // is marked 1 (connecting), and a later BLE_CONNECT broadcast sets its next
                    // state.
                    case 3:
                        //达到最大连接数就不能连接
                        if (maximumConnectionNumber(mDevices.get(position).isRecord())) {
                            return;
                        }
                        //保存的设备
                        ConnectTypeActivity.getInstance().setBleCombination(mDevices.get(position).getAddress(), false);
                        mDevices.get(position).setState(1);
                        mAdapter.notifyDataSetChanged();
                        break;
                    // Disconnecting removes the row from this list and the device from
                    // ConnectTypeActivity, then refreshes the connected count.
                    case 2:
                        //断开已连接的设备
                        ClientManager.getClient().disconnect(address);
                        mDevices.remove(position);
                        mAdapter.notifyDataSetChanged();
                        ConnectTypeActivity.getInstance().deleteBLE(address);
                        connectSucceedSum();
                        break;
                    // A row that is already connecting ignores taps.
                    case 1:
                        break;
                }
            }
        });
        //重新搜索
        findViewById(R.id.imgScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.showAndMsg(getString(R.string.kaishi_sousuo));
                searchDevice();
            }
        });
        //返回上一页
        findViewById(com.inuker.bluetooth.junhengbao.R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // CONNECT_TYPE 0 hides the connected-count row, while 1 and 2 show it; each value picks
        // its own title. An empty value skips this block, another number leaves the title empty,
        // and a non-numeric value makes parseInt throw.
        String connectType = getValueBySharedPreferences("CONNECT_TYPE");
        String title = "";
        if (!"".equals(connectType)) {
            switch (Integer.parseInt(connectType)) {
                case 0:
                    llNumber.setVisibility(View.GONE);
                    title = getString(R.string.danzu_shebei);
                    break;
                case 1:
                    llNumber.setVisibility(View.VISIBLE);
                    title = getString(R.string.binglian_shebei);
                    break;
                case 2:
                    llNumber.setVisibility(View.VISIBLE);
                    title = getString(R.string.chuanlian_shebei);
                    break;
            }
            mTvTitle.setText(title);
        }
        tvSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchDevice();
            }
        });
        // Registers a callback on ConnectTypeActivity that rebuilds this list whenever it fires.
        ConnectTypeActivity.getInstance().setAddBLE(new ConnectTypeActivity.OnAddBLE() {
            @Override
            public void AddBLE() {
                searchDevice();
            }
        });
        shuaxinlanya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDevice();
            }
        });
    }

    //已连接的蓝牙数量
    private void connectSucceedSum() {
        // Counts ConnectTypeActivity's connected list, not the rows shown here, so the filter text
        // does not change this number.
        tvNumber.setText(ConnectTypeActivity.getInstance().mDevices.size() + "");
    }

    /**
     * 判断是否达到最大连接数量
     */
    private boolean maximumConnectionNumber(boolean isBeen) {
        // Recorded devices are never capped. Otherwise the method counts shown rows that are
        // recorded, connecting (1) or connected (2). With maxNum 6, five such rows return false,
        // while six show the limit dialog with no cancel button and return true. Only rows left by
        // the current filter are counted.
        boolean isMax = false;
        //已记录的设备不受限制
        if (isBeen) {
            return isMax;
        }
        int num = 0;
        //判断已连接的蓝牙数量是否达到最大数量
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).isRecord() || mDevices.get(i).getState() == 2 || mDevices.get(i).getState() == 1) {
                num++;
            }
        }
        if (num >= maxNum) {
            // Both dialog callbacks are empty; the dialog only informs the user.
            new SelectTypeWindowHint(mContext, R.style.dialog_style, new SelectTypeWindowHint.PeriodListener() {
                @Override
                public void confirmListener() {
                }

                @Override
                public void cancelListener() {
                }
            }, getString(R.string.chao_shangxian), false).show();
            isMax = true;
        }
        return isMax;
    }


    /**
     * 注册广播
     */
    private void bindReceiver() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and onDestroy
        // unregisters the receiver.
        IntentFilter filter = new IntentFilter();
        //获取密码
        filter.addAction("BROADCAST_RECVPIPE_TYPE_PWD");
        //发送蓝牙数据超时、结果
        filter.addAction("BROADCAST_SEND_TIMEOUT");
        filter.addAction("BROADCAST_SEND_RESULT");
        //匹配密码后修改蓝牙名称
        filter.addAction("BROADCAST_CHANGE_NAME_RECONNECTION");
        filter.addAction("BLE_CONNECT");
        //注册广播接受
        mContext.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }


    /**
     * 密码框回调
     */
    private CheckPwdDialog.onClickListener onPwdListener = new CheckPwdDialog.onClickListener() {
        @Override
        public void onClick(String pwd) {
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * 手机接收广播
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("BROADCAST_RECVPIPE_TYPE_PWD")) {
            }
            // Finds the row with the given MAC and applies the reported state (1 connecting, 2
            // connected, 0 if the extra is missing). On 2, the device is appended to
            // ConnectTypeActivity's connected list unless an entry with the same address is
            // already there. Its first match in searchBle is then removed, so the device moves
            // from found to connected.
            if (action.equalsIgnoreCase("BLE_CONNECT")) {
                //1连接中，2连接成功
                int connectType = intent.getIntExtra("BLE_CONNECT_STATE", 0);
                String mac = intent.getStringExtra("BLE_MAC");
                for (int i = 0; i < mDevices.size(); i++) {
                    if (mDevices.get(i).getAddress().equals(mac)) {
                        mDevices.get(i).setState(connectType);
                        //添加到集合里
                        if (connectType == 2) {
                            boolean isAdd = false;
                            for (int j = 0; j < ConnectTypeActivity.getInstance().mDevices.size(); j++) {
                                if (ConnectTypeActivity.getInstance().mDevices.get(j).getAddress().equals(mDevices.get(i).getAddress())) {
                                    isAdd = true;
                                }
                            }
                            if (!isAdd) {
                                //把已连接集合保存
                                ConnectTypeActivity.getInstance().mDevices.add(mDevices.get(i));
                                //删除未连接
                                for (int j = 0; j < ConnectTypeActivity.getInstance().searchBle.size(); j++) {
                                    if (ConnectTypeActivity.getInstance().searchBle.get(j).getAddress().equals(mDevices.get(i).getAddress())) {
                                        ConnectTypeActivity.getInstance().searchBle.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                        connectSucceedSum();
                        mAdapter.notifyDataSetChanged();
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismissAndTime();
                        }
                        // Stops at the first matching row; if no row matches, no list changes.
                        break;
                    }
                }
                // Rebuilt after every BLE_CONNECT broadcast, matched or not, as name,address pairs
                // each ending in a semicolon. For example, two connected devices give
                // A,AA:01;B,AA:02; which is saved under BLE_MAC_LIST.
                String blMac = "";
                for (int i = 0; i < ConnectTypeActivity.getInstance().mDevices.size(); i++) {
                    blMac += ConnectTypeActivity.getInstance().mDevices.get(i).getNameLong() + "," + ConnectTypeActivity.getInstance().mDevices.get(i).getAddress() + ";";
                }
                saveValueBySharedPreferences("BLE_MAC_LIST", blMac);

            }
            // After a rename, the list is rebuilt so the new name is filtered and shown.
            if (action.equalsIgnoreCase("BROADCAST_CHANGE_NAME_RECONNECTION")) {
                searchDevice();
            }
        }
    };

    /**
     * 匹配蓝牙关键字
     */
    private void searchDevice() {
        // Starts no scan: it clears the rows and refills them from ConnectTypeActivity, connected
        // devices first and then search results. Only devices whose long name contains the
        // edScanSign text are kept, and the match is case-sensitive. An empty filter keeps every
        // device, since indexOf of an empty string is 0.
        mDevices.clear();
        for (int i = 0; i < ConnectTypeActivity.getInstance().mDevices.size(); i++) {
            if (ConnectTypeActivity.getInstance().mDevices.get(i).getNameLong().indexOf(edScanSign.getText().toString()) >= 0) {
                mDevices.add(ConnectTypeActivity.getInstance().mDevices.get(i));
            }
        }
        for (int i = 0; i < ConnectTypeActivity.getInstance().searchBle.size(); i++) {
            if (ConnectTypeActivity.getInstance().searchBle.get(i).getNameLong().indexOf(edScanSign.getText().toString()) >= 0) {
                mDevices.add(ConnectTypeActivity.getInstance().searchBle.get(i));
            }
        }
        connectSucceedSum();
        mAdapter.notifyDataSetChanged();
    }

    //选择设备
    public void onItemSelectClick(SearchResult nowSelectDevice) {
        Log.e("TAG", "setOnItemStateClick: 测试连接速度，点击设备，开始连接蓝牙");
        Log.e("BlueDeviceListActivity", "onItemSelectClick，单击事件：" + nowSelectDevice.getAddress());

        // A device that ClientManager does not report as connected (status 2) is checked against
        // the cap and passed to setBleCombination. Recorded devices are then marked 4 and others
        // 1. A connected device opens MainControlActivity instead.
        this.nowSelectDevice = nowSelectDevice;
        String connectType = getValueBySharedPreferences("CONNECT_TYPE");
        // Type 0 passes true to setBleCombination and shows a connecting dialog; every other type
        // passes false and shows no dialog.
        if (connectType.equals("0")) {
            if (ClientManager.getClient().getConnectStatus(nowSelectDevice.getAddress()) != 2) {
                //达到最大连接数就不能连接
                if (maximumConnectionNumber(nowSelectDevice.isRecord())) {
                    // Returning here also skips the hand-off to ConnectTypeActivity at the end.
                    return;
                }
                //保存的设备
                ConnectTypeActivity.getInstance().setBleCombination(nowSelectDevice.getAddress(), true);
                if (nowSelectDevice.isRecord()) {
                    nowSelectDevice.setState(4);
                } else {
                    nowSelectDevice.setState(1);
                }
                mAdapter.notifyDataSetChanged();
                loadingDialog.showAndMsg(getString(R.string.zhengzai_lianjie));
            } else {
                Intent iReady = new Intent(mContext, MainControlActivity.class).putExtra("tag", 0);
                startActivity(iReady);
            }
        } else {
            if (ClientManager.getClient().getConnectStatus(nowSelectDevice.getAddress()) != 2) {
                //达到最大连接数就不能连接
                if (maximumConnectionNumber(nowSelectDevice.isRecord())) {
                    return;
                }
                //保存的设备//配置组合
                ConnectTypeActivity.getInstance().setBleCombination(nowSelectDevice.getAddress(), false);
                if (nowSelectDevice.isRecord()) {
                    nowSelectDevice.setState(4);
                } else {
                    nowSelectDevice.setState(1);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                Intent iReady = new Intent(mContext, MainControlActivity.class).putExtra("tag", 0);
                startActivity(iReady);
            }
        }
        // Reached on both the connect path and the open-control path.
        ConnectTypeActivity.getInstance().nowSelectDevice = nowSelectDevice;
    }

    //获取蓝牙状态
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEventMessage(MessageWrap message) {
        // Only messages with a false state are handled. The row whose address equals the message
        // code, ignoring case, becomes state 3. It is also flagged as recorded if
        // ConnectTypeActivity still lists it as connected. Only the first matching row is updated.
        if (!message.getBlState()) {
            for (int i = 0; i < mDevices.size(); i++) {
                if (message.getMsgCode().equalsIgnoreCase(mDevices.get(i).getAddress())) {
                    mDevices.get(i).setState(3);
                    for (int j = 0; j < ConnectTypeActivity.getInstance().mDevices.size(); j++) {
                        if (message.getMsgCode().equalsIgnoreCase(ConnectTypeActivity.getInstance().mDevices.get(j).getAddress())) {
                            mDevices.get(i).setRecord(true);
                        }
                    }
                    connectSucceedSum();
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // While the screen is hidden, Bluetooth-on events stop rebuilding the list, and any LE
        // scan using this callback is halted.
        isShowListActivity = false;
        if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);
        ClientManager.getClient().unregisterBluetoothStateListener(bluetoothStateListener);
        EventBus.getDefault().unregister(this);
        // Clears the static only if no newer instance has replaced it.
        if (mainBLEListActivity == this) mainBLEListActivity = null;
    }

    //搜索设备回调
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanData) {
            BluetoothLog.e("MainActivity.leScanCallback:" + device.getAddress() + ",name:" + device.getName());
            SearchResult ble = new SearchResult(device);

            // A scanned device is listed only if its long name contains strBLESign, and also
            // strBLESignBft when that is set. It is skipped if its address is already in mDevices,
            // ignoring case. The advertising bytes are stored as hex in versions.
            String blename = ble.getNameLong();
            String address = ble.getAddress();
            String versions = BaseVolume.bytesToHexString(scanData);
            if (blename.indexOf(strBLESign) >= 0) {
                boolean isHad = false;


                // Both branches share the same duplicate check and add; they differ only in the
                // extra name check.
                if (!strBLESignBft.equals(""))
                {
                    if (blename.indexOf(strBLESignBft) >= 0) {
                        for (SearchResult result : mDevices) {
                            if (result.getAddress().equalsIgnoreCase(address)) {
                                isHad = true;
                                break;
                            }
                        }
                        if (!isHad) {
                            ble.versions = versions;
                            mDevices.add(ble);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
                else
                {
                    for (SearchResult result : mDevices) {
                        if (result.getAddress().equalsIgnoreCase(address)) {
                            isHad = true;
                            break;
                        }
                    }
                    if (!isHad) {
                        ble.versions = versions;
                        mDevices.add(ble);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };




}
