package bluetooth.wifiActivity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import bluetooth.NEWBLE.NetworkUtils
import bluetooth.adapter.AlarmListAdapter
import bluetooth.adapter.DianChiNumberAdapter
import bluetooth.adapter.TemperListAdapter
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.AreaCountDownWindow
import bluetooth.view.AreaDownloadFirmwareWindow
import bluetooth.view.AreaSecurityCodeWindow
import bluetooth.view.AreaWIFIFirmwareWindow
import bluetooth.view.LoadingDialog
import bluetooth.view.SendEmailWindowHint
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.http.data.FirmwareInfoResult
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Timer
import alterio.BaseActivity
import alterio.HomeFragment
import alterio.myView.ChangedianchiTypeDailog

class WIFILiveDataActivity : BaseActivity() {
    companion object {
        /**
         * Reading instance before liveDataActivity has been assigned throws
         * UninitializedPropertyAccessException, because the getter only returns this lateinit
         * field.
         */
        lateinit var liveDataActivity: WIFILiveDataActivity
        val instance: WIFILiveDataActivity
            get() = liveDataActivity
    }

    lateinit var alarmListAdapter: AlarmListAdapter
    lateinit var graidAdapter: DianChiNumberAdapter
    lateinit var graidTemperAdapter: TemperListAdapter
    private var dcList = ArrayList<String>()
    private var temperList = ArrayList<String>()
    private var alarmInfoList = ArrayList<String>()
    private var checkD7D8 = true
    private lateinit var sendEmailWindowHint: SendEmailWindowHint
    private lateinit var areaCountDownWindow: AreaCountDownWindow
    private lateinit var areaDownloadFirmwareWindow: AreaDownloadFirmwareWindow
    lateinit var areaSecurityCodeWindow: AreaSecurityCodeWindow
    lateinit var areaSecurityCodeWindow2: AreaSecurityCodeWindow
    lateinit var areaWIFIFirmwareWindow: AreaWIFIFirmwareWindow
    lateinit var changedianchiTypeDailog: ChangedianchiTypeDailog
    lateinit var BMSUpFail: AreaAddWindowHint
    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint
    internal lateinit var loading: LoadingDialog
    private var safetyCode = ""
    var OTADataList = ArrayList<String>()
    /**
     * Index of the current row in OTADataList, used as the numerator of the upgrade percentage.
     */
    var OTADataListRow = 0
    private var strFileCheckSum=""
    var retrySum = 0
    private var retryResolutionFile = false
    private var timeStamp: Long = 0
    private var SEND_TYPE_DEFAULT = 0
    private val SEND_TYPE_BOOT_REQUEST: Int
    private val SEND_TYPE_BOOT_CHECK: Int
    private val SEND_TYPE_FLASH_CLEAR: Int
    private val SEND_TYPE_BOOT_DATA: Int
    private val SEND_TYPE_BOOT_FINISH: Int
    private var sendDataType = SEND_TYPE_DEFAULT
    lateinit var OTARetryRunnable: Runnable
    private var needShowHint = false
    lateinit var checkOTAStateRunnable: Runnable
    private val lTimeOut: Long
    private var sended=false
    lateinit var firmwareInfoResult: FirmwareInfoResult
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action.equals("BROADCAST_SEND_CHANGE_NAME", true)) {//修改名称回复
                val iotId = intent.getStringExtra("MAC")//回复的mac
                val result = intent.getBooleanExtra("STATE", false)//是否成功
                // Throws if no device is selected in HomeFragment. The name is updated only when
                // the reply's MAC matches the selected iotId, ignoring case, and the reply reports
                // success.
                if (HomeFragment.instance.nowCkDeviceInfoBean!!.iotId.equals(iotId, true) && result) {//发现同一个设备，并且成功
                    findViewById<TextView>(R.id.tvBLEName).text =
                        HomeFragment.instance.nowCkDeviceInfoBean!!.nickName //显示新设备名
                }
            }
            if (action.equals("BROADCAST_SEND_E_MAIL_REPLY", true)) {//发送邮件回复
                if (WIFIMainControlActivity.instance.isShowActivity) {
                    // A reply without the REPLY extra defaults to true and shows the success
                    // toast.
                    if (intent.getBooleanExtra("REPLY", true)) {
                        showToast(getString(R.string.fasong_chenggong))
                    } else {
                        showToast(getString(R.string.fasong_shibai2))
                    }
                }
            }
            // The name and e-mail replies above do not return, so they also reach this filter. A
            // broadcast without BLE_MAC, or for another device, stops here.
            val mac = intent.getStringExtra("BLE_MAC")
            if (!mac.equals(HomeFragment.instance.nowCkDeviceInfoBean!!.iotId, true)) {
                return
            }
            when {
                action.equals("BROADCAST_BMS_OTA_DATA", true) -> {
                    val history = intent.getStringExtra("BMSOTADATA")!!
                    // A frame is 24 data characters followed by a 2-character checksum. Anything
                    // shorter than 26 is dropped before the substring calls can throw.
                    if (history.length < 26) {
                        return
                    }
                    // The checksum covers characters 0 to 23. The comparison ignores case, so "ab"
                    // and "AB" both match.
                    val strSendCheckSum = history.substring(24, 26)
                    val strCheckData = history.substring(0, 24)
                    val strRealCheckSum = NetworkUtils.makeCheckSum(strCheckData)
                    if (!strSendCheckSum.equals(strRealCheckSum, true)) {
                        Log.e(
                            "LiveDataActivity",
                            "onReceive: 收到BMSOTA升级的指令，结果校验没通过"
                        )
                        return
                    }
                    // Progress is shown only once the upload is past row 1. For example, row 50 of
                    // 200 rows shows "25.00%".
                    if (OTADataListRow > 1) {
                        val df = DecimalFormat("0.00")
                        loadingDialog.showAndMsg(
                            "${
                                df.format(
                                    (OTADataListRow.toDouble() / OTADataList.size) * 100
                                )
                            }%"
                        )
                    }
                    // Any valid reply cancels the pending retry and resets the retry counter, so
                    // retries only count consecutive silent periods.
                    mHandler.removeCallbacks(OTARetryRunnable)
                    retrySum = 0
                    // Characters 4 and 5 hold the step as a hex byte, so "0A" gives step 10.
                    // Non-hex text throws NumberFormatException.
                    var iStep = Integer.parseInt(history.substring(4, 6), 16)
                    runUpdateStep(iStep, history)
                }
                action.equals("BROADCAST_BMS_ALI_DATA_00TO7E", true) -> {
                    if(WIFIMainControlActivity.instance==null){
                        return
                    }
                    if(WIFIMainControlActivity.instance.nowShowViewNumber!=1){
                        return
                    }
                    // A fresh data frame cancels the pending OTA state check.
                    mHandler.removeCallbacks(checkOTAStateRunnable)
                    updateUIByData()
                    findViewById<TextView>(R.id.tvDianChiNumber).text =
                        "${getString(R.string.dianchi_bianma)}--"
                    findViewById<TextView>(R.id.tvAppVersion).text =
                        "${getString(R.string.ruanjian_banben)}--"

                    findViewById<TextView>(R.id.tvDianChiNumber).text =
                        getString(R.string.dianchi_bianma) + DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strVersionByMachine
                    findViewById<TextView>(R.id.tvAppVersion).text =
                        getString(R.string.ruanjian_banben) + DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strVersionByApplication

                    // Byte 49 is the node count. Byte.toInt() is signed, so raw values above 127
                    // become negative and skip the loop.
                    val nodeAmount =
                        DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49].toInt()
                    if (nodeAmount > 32) {
                        // Nodes beyond the first 32 come from lastBatteryVArray shifted by 32. For
                        // example, a count of 40 fills adapter slots 32 to 39 from array entries 0
                        // to 7. The adapter list must already hold at least that many entries.
                        for (i in 32 until DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49].toInt()) {
                            graidAdapter.getmDataList()[i] =
                                DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.lastBatteryVArray[i - 32]
                        }
                    }
                    // Full data is shown in developer mode, when the stored control password
                    // equals "123456", or once the password has been checked.
                    if(WIFIMainControlActivity.instance.isDeveloperMode){
                        showDataViewByCheck(true)
                    }else if(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strControlPwd == "123456"||WIFIMainControlActivity.instance.isCheckedPwd){
                        showDataViewByCheck(true)
                    }else{
                        showDataViewByCheck(false)
                    }
                    if(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.sNCode.length>1){
                        findViewById<LinearLayout>(R.id.llSNCode).visibility=View.VISIBLE
                        findViewById<TextView>(R.id.tvSNCode).text="${getString(R.string.sn_ma)}${DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.sNCode}"
                    }
                    if(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.forceStart in 1..180){
                        // The countdown is started only if its window is not already open, so
                        // repeated frames do not restart the timer.
                        if(areaCountDownWindow.isShowing==false){
                            areaCountDownWindow.show()
                            areaCountDownWindow.setTime(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.forceStart)
                        }
                    }
                    // The MOS temperature is shown only when it lies strictly between -40 and
                    // 65495. Otherwise the views keep their previous state.
                    if(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.mOSTemperature<65495&&DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.mOSTemperature>-40){
                        findViewById<TextView>(R.id.tvMOS).visibility=View.VISIBLE
                        findViewById<TextView>(R.id.tvMOSWenDu).text="${
                            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.mOSTemperature}℃"
                    }
                    sendSaveThing()
                    sendSaveThingInfo()
                }
                action.equals("BROADCAST_SEND_PID", true) -> {
                    findViewById<LinearLayout>(R.id.llPID).visibility=View.VISIBLE
                }
            }

        }

    }
    private var yiChang=0
    private var oldDevice = true
    /**
     * Posted as a timeout. When it runs, it closes the loading dialog whether or not the history
     * request finished.
     */
    private var historyTimeOut: Runnable = object : Runnable {
        override fun run() {
            loadingDialog.dismiss()
        }
    }

    private lateinit var otaTimer: Timer
}
