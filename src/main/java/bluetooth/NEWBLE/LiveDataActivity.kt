package bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import bluetooth.adapter.AlarmListAdapter
import bluetooth.adapter.DianChiNumberAdapter
import bluetooth.adapter.TemperListAdapter
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.AreaCountDownWindow
import bluetooth.view.AreaDownloadFirmwareWindow
import bluetooth.view.AreaSecurityCodeWindow
import bluetooth.view.SendEmailWindowHint

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.http.data.FirmwareInfoResult
import java.text.DecimalFormat
import java.util.Timer

import alterio.BaseActivity
import alterio.myView.ChangedianchiTypeDailog

class LiveDataActivity : BaseActivity() {
    lateinit var BMSUpFail: AreaAddWindowHint
    var OTADataListRow = 0
    var SEND_TYPE_DEFAULT = 0
    lateinit var alarmListAdapter: AlarmListAdapter
    private lateinit var areaCountDownWindow: AreaCountDownWindow
    private lateinit var areaDownloadFirmwareWindow: AreaDownloadFirmwareWindow
    lateinit var areaSecurityCodeWindow: AreaSecurityCodeWindow
    var binFileSendNumber = 0
    var bletag = 0
    lateinit var changedianchiTypeDailog: ChangedianchiTypeDailog
    var chaxuntag = false
    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint
    var chonglianhouchaxun = false
    lateinit var firmwareInfoResult: FirmwareInfoResult
    lateinit var graidAdapter: DianChiNumberAdapter
    lateinit var graidTemperAdapter: TemperListAdapter
    var iSendNumber = 0
    var iSendUpgradeOverCount = 0
    var isBinFileUp = false
    var isCheckOTAOrder = 0
    var loadprogress = 0
    var retryResolutionFile = false
    var retrySum = 0
    private lateinit var sendEmailWindowHint: SendEmailWindowHint
    var sended = false
    var shengjitag = false
    var tag = 0
    var timeStamp: Long = 0
    lateinit var timer: Timer
    var typetag = false
    var yiChang = 0
    var dcList = ArrayList<String>()
    var temperList = ArrayList<String>()
    var alarmInfoList = ArrayList<String>()
    /**
     * Cleared once the force-start and heating reply has arrived.
     */
    var checkD7D8 = true

    //接收蓝牙数据相关的广播
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action.equals("BROADCAST_SEND_CHANGE_NAME", ignoreCase = true)) {
                val mac = intent.getStringExtra("MAC")
                val state = intent.getBooleanExtra("STATE", false)
                // The name changes only for the selected device and only when STATE is true.
                if (ConnectTypeActivity.getInstance().nowSelectDevice.address.equals(
                        mac,
                        ignoreCase = true
                    )
                ) {
                    //只有当前一样，才显示
                    if (state) {
                        findViewById<TextView>(R.id.tvBLEName).text =
                            ConnectTypeActivity.getInstance().nowSelectDevice.nameLong
                    }
                }
            }

            if (action.equals("BROADCAST_SEND_E_MAIL_REPLY", ignoreCase = true)) {
                // The toast appears only while MainControlActivity reports it is showing. A
                // missing REPLY counts as success.
                if (MainControlActivity.getInstance().isShowActivity) {
                    val reply = intent.getBooleanExtra("REPLY", true)
                    if (reply) {
                        //发送成功
                        showToast(getString(R.string.fasong_chenggong))
                    } else {
                        //发送失败
                        showToast(getString(R.string.fasong_shibai2))
                    }
                }
            }

            // Both actions above run for any device; every action below needs BLE_MAC to match the
            // selected device's address, ignoring case. A missing BLE_MAC only passes if that
            // address is null too.
            val bleMac = intent.getStringExtra("BLE_MAC")
            //只主要处理当前连的蓝牙
            if (!bleMac.equals(
                    ConnectTypeActivity.getInstance().nowSelectDevice.address,
                    true
                )
            ) {
                return
            }

            if (action.equals("BROADCAST_RECVPIPE_TYPE_RUNINFO", true)) {
                //运行参数
                if (MainControlActivity.getInstance() == null) {
                    return
                }
                // Every device-reply branch stops unless view 1 is showing. The next read in the
                // chain is then never sent.
                if (MainControlActivity.getInstance().getNowShowViewNumber() != 1) {
                    return
                }

                // Run info arriving cancels any pending checkOTAStateRunnable.
                mHandler.removeCallbacks(checkOTAStateRunnable)

                //运行参数，是刷新页面数据
                updateUIByData()

                //重置一些UI
                findViewById<TextView>(R.id.tvDianChiNumber).text =
                    getString(R.string.dianchi_bianma) + "--"
                // Battery code and software version read "--" until the version reply refills
                // them.
                findViewById<TextView>(R.id.tvAppVersion).text =
                    getString(R.string.ruanjian_banben) + "--"

                // Each read goes through the selected device's entry in bleCombination. If there
                // is none, the safe call sends nothing.
                val check: String =
                    CreateCtrDataHelper.getReadDataByLocNumber(169, 32)
                val regulate =
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                regulate?.startSendData(check)
            } else if (action.equals("BROADCAST_RECVPIPE_TYPE_VERSION", true)) {
                //看是否是处于配置页面
                if (MainControlActivity.getInstance() == null) {
                    return
                }
                if (MainControlActivity.getInstance().getNowShowViewNumber() != 1) {
                    return
                }

                //电池编码
                findViewById<TextView>(R.id.tvDianChiNumber).text =
                    getString(R.string.dianchi_bianma) + DataAnalysisHelper.getDeviceStateMap()
                        .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                        .strVersionByMachine
                //app版本
                findViewById<TextView>(R.id.tvAppVersion).text =
                    getString(R.string.ruanjian_banben) + DataAnalysisHelper.getDeviceStateMap()
                        .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                        .strVersionByApplication

                //获取电池个数
                val dcNum = DataAnalysisHelper.getDeviceStateMap()
                    .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                    .contentByteArrayByReadRun[49].toInt()
                // The cell count is byte 49 of the run data. Byte.toInt() is signed, so raw values
                // above 127 come out negative and take the else branch. Above 32 cells, 16 more
                // are read from 71 before moving on to 201.
                if (dcNum > 32) {
                    Log.e(
                        "LiveDataActivity",
                        "查询剩余电池的电压数据！！！"
                    )
                    val check: String =
                        CreateCtrDataHelper.getReadDataByLocNumber(71, 16)
                    val regulate =
                        ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    regulate?.startSendData(check)
                } else {
                    val check: String = CreateCtrDataHelper.getReadDataByLocNumber(201, 3)
                    val regulate =
                        ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    regulate?.startSendData(check)
                }
            } else if (action.equals(
                    "BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V",
                    true
                )
            ) {
                //看是否是处于配置页面
                if (MainControlActivity.getInstance() == null) {
                    return
                }
                if (MainControlActivity.getInstance().getNowShowViewNumber() != 1) {
                    return
                }

                //获取电池的数量
                val dcNum = DataAnalysisHelper.getDeviceStateMap()
                    .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                    .contentByteArrayByReadRun[49].toInt()
                // Only cells 32 and up are filled here, e.g. 40 cells copy lastBatteryVArray[0..7]
                // into entries 32..39. The adapter list must hold at least dcNum entries. With 32
                // or fewer cells the loop does nothing.
                for (i in 32 until dcNum) {
                    graidAdapter.getmDataList()[i] = DataAnalysisHelper.getDeviceStateMap()
                        .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                        .lastBatteryVArray[i - 32]
                }
                graidAdapter.notifyDataSetChanged()


                val check: String = CreateCtrDataHelper.getReadDataByLocNumber(201, 3)
                val regulate =
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                regulate?.startSendData(check)
            } else if (action.equals("BROADCAST_RECVPIPE_TYPE_PWD", true)) {
                //看是否是处于配置页面
                if (MainControlActivity.getInstance() == null) {
                    return
                }
                if (MainControlActivity.getInstance().getNowShowViewNumber() != 1) {
                    return
                }

                if (MainControlActivity.getInstance().isDeveloperMode) {
                    showDataViewByCheck(true)
                } else {
                    // Data is shown in developer mode, when the stored control password is
                    // "123456", or once the password has been checked. Otherwise it is hidden.
                    if (!DataAnalysisHelper.getDeviceStateMap()
                            .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                            .strControlPwd.equals("123456") && !MainControlActivity.getInstance().isCheckedPwd
                    ) {
                        showDataViewByCheck(false)
                    } else {
                        showDataViewByCheck(true)
                    }
                }

                // Removing first keeps a single pending run, so repeated password replies restart
                // the 100 ms delay instead of queuing duplicates.
                mHandler.removeCallbacks(checkDateManufactureAndSNCodeRunnable)
                mHandler.postDelayed(checkDateManufactureAndSNCodeRunnable, 100)
            } else if (action.equals(
                    "BROADCAST_READ_COMMUNICATION_PRODUCT_DATE",
                    true
                )
            ) {
                //看是否是处于配置页面
                if (MainControlActivity.getInstance() == null) {
                    return
                }
                if (MainControlActivity.getInstance().getNowShowViewNumber() != 1) {
                    return
                }

                Log.e("LiveDataActivity", "收到设备生产日期的回复！")

                //看是否有存选项
                sendSaveThing()

                //强启开关和加热开关查询的
                if (checkD7D8) {
                    Log.e("LiveDataActivity", "强启开关和加热开关....")
                    // setD7(true) comes before the 215 read and setD7(false) before the 216 read;
                    // keep each flag change ahead of its send.
                    DataAnalysisHelper.setD7(true)
                    //查询D7指令
                    val check: String = CreateCtrDataHelper.getReadDataByLocNumber(215, 1)

                    val regulate =
                        ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    regulate?.startSendData(check)
                }
            } else if (action.equals("BROADCAST_BMS_OTA_DATA_SNCODE", true)) {
                //看是否是处于配置页面
                if (MainControlActivity.getInstance() == null) {
                    return
                }
                if (MainControlActivity.getInstance().getNowShowViewNumber() != 1) {
                    return
                }

                Log.e("LiveDataActivity", "收到设备SN码的回复！")
                if (DataAnalysisHelper.getDeviceStateMap()
                        .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.sNCode
                        .length > 1
                ) {
                    //是能显示,才显示
                    findViewById<LinearLayout>(R.id.llSNCode).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvSNCode).text =
                        getString(R.string.sn_ma) + DataAnalysisHelper.getDeviceStateMap()
                            .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                            .sNCode
                }

                //保存信息
                sendSaveThingInfo()
            } else if (action.equals(
                    "BROADCAST_READ_FORCESTART_AND_CALEFACTION",
                    true
                )
            ) {
                //看是否是处于配置页面
                if (MainControlActivity.getInstance() == null) {
                    return
                }
                if (MainControlActivity.getInstance().getNowShowViewNumber() != 1) {
                    return
                }

                //查询强启开关和加热开关后
                checkD7D8 = false

                // 检测是否在倒计时中 并且 可以选择正确剩余倒计时
                val leftTime = DataAnalysisHelper.getDeviceStateMap()
                    .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                    .forceStart
                // Only a remaining time of 1 to 180 opens the countdown. The isShowing check keeps
                // later replies from resetting a window already open.
                if (leftTime in 1..180) {
                    //显示倒计时
                    if (!areaCountDownWindow.isShowing) {
                        areaCountDownWindow.show()
                        areaCountDownWindow.setTime(
                            DataAnalysisHelper.getDeviceStateMap()
                                .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                                .forceStart
                        )
                    }
                }


                DataAnalysisHelper.setD7(false)
                //查询D8指令
                val check: String = CreateCtrDataHelper.getReadDataByLocNumber(216, 1)
                val regulate =
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                regulate?.startSendData(check)
            } else if (action.equals("BROADCAST_BMS_OTA_DATA", true)) {
                val data = intent.getStringExtra("BMSOTADATA")
                // A BMS OTA frame is a hex string of at least 26 characters. Characters 24-25 are
                // the checksum of characters 0-23, and frames that fail it are dropped without
                // touching the retry state.
                if (data!!.length < 26) {
                    return
                }
                //校验数据是否是正常的
                val dataSum = data.substring(24, 24 + 2)
                val dataSum2 = data.substring(0, 0 + 24)
                //校验和计算
                if (!dataSum.equals(NetworkUtils.makeCheckSum(dataSum2), ignoreCase = true)) {
                    //校验和不一致
                    Log.e("LiveDataActivity", "onReceive: 收到BMSOTA升级的指令，结果校验没通过")
                    return
                }

                //设置进度显示方式
                if (OTADataListRow > 1) {
                    val df = DecimalFormat("0.00") //保留两位小数
                    val jindu = df.format(
                        OTADataListRow.toDouble().div(OTADataList.size).times(100)
                    )
                    loadingDialog.showAndMsg("$jindu%")
                }

                // A frame that passes the checksum cancels the pending retry and resets the retry
                // count to zero.
                mHandler.removeCallbacks(OTARetryRunnable)
                retrySum = 0


                // Characters 4-5 are one hex byte picking the upgrade step, e.g. "0A" gives 10. A
                // non-hex pair throws NumberFormatException here.
                val on = data.substring(4, 4 + 2)
                val on2 = on.toInt(16)
                runUpdateStep(on2, data)
            } else if (action.equals("BROADCAST_BMS_BIN_UP_REPLY", true)) {
                val isBinResult =
                    intent.getBooleanExtra("BROADCAST_BMS_BIN_UP_CHECK_REPLY", true)
                // A missing check flag counts as true. Only an explicit false skips the result.
                if (!isBinResult) {
                    return
                }

                val id = intent.getStringExtra("BROADCAST_BMS_BIN_UP_ID_REPLY")
                val result = intent.getStringExtra("BROADCAST_BMS_BIN_UP_RESULT_REPLY")
                // toString() turns a missing id or result into the text "null" rather than null.
                binFileOTAResult(id.toString(), result.toString())
            } else if (action.equals("BROADCAST_SEND_PID", true)) {
                findViewById<LinearLayout>(R.id.llPID).visibility =
                    View.VISIBLE
                ConnectTypeActivity.getInstance().nowSelectDevice.pid =
                    intent.getStringExtra("PID")
                // An empty PID shows "PID:--", but the PID row is made visible either way.
                if (ConnectTypeActivity.getInstance().nowSelectDevice.pid.isNotEmpty()) {
                    findViewById<TextView>(R.id.tvPID).text =
                        "PID:" + ConnectTypeActivity.getInstance().nowSelectDevice.pid
                } else {
                    findViewById<TextView>(R.id.tvPID).text = "PID:--"
                }
            } else if (action.equals(
                    "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE",
                    true
                )
            ) {
                Log.e("TAG", "onReceive: 收到查询均衡状态的回复，修改温度的显示 ")
                //-40 和过大的值不显示
                if (DataAnalysisHelper.getDeviceStateMap()
                        .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                        .MOSTemperature < 65495 && DataAnalysisHelper.getDeviceStateMap()
                        .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                        .MOSTemperature != -40
                ) {
                    findViewById<TextView>(R.id.tvMOS).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvMOSWenDu).text =
                        DataAnalysisHelper.getDeviceStateMap()
                            .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                            .MOSTemperature.toString() + "℃"
                } else {
                    findViewById<TextView>(R.id.tvMOS).visibility = View.GONE
                    findViewById<TextView>(R.id.tvMOSWenDu).text = "--"
                }
            }
        }
    }

    companion object {
        /**
         * Reading instance before this is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var liveDataActivity: LiveDataActivity

        val instance: LiveDataActivity
            get() = liveDataActivity
    }

}
