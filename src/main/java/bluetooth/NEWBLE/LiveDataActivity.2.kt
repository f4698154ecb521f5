package bluetooth.NEWBLE

import android.content.IntentFilter
import android.os.Bundle
import android.util.Log

import bluetooth.adapter.AlarmListAdapter
import bluetooth.adapter.DianChiNumberAdapter
import bluetooth.adapter.TemperListAdapter
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.AreaCountDownWindow

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import java.util.ArrayList
import java.util.Timer

import org.greenrobot.eventbus.EventBus
import alterio.BaseActivity

class LiveDataActivity : BaseActivity() {

    lateinit var BMSUpFail: AreaAddWindowHint
    private var SEND_TYPE_DEFAULT = 0
    lateinit var alarmListAdapter: AlarmListAdapter
    private lateinit var areaCountDownWindow: AreaCountDownWindow
    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint
    lateinit var graidAdapter: DianChiNumberAdapter
    lateinit var graidTemperAdapter: TemperListAdapter
    private var typetag = false
    var dcList = ArrayList<String>()
    var temperList = ArrayList<String>()
    var alarmInfoList = ArrayList<String>()

    //等待历史数据超时
    private var historyTimeOut: Runnable = object : Runnable {
        override fun run() {
            // Dismisses only when shown, so a late timeout after the reply is harmless.
            if (loadingDialog.isShowing) loadingDialog.dismiss()
        }
    }
    private var safetyCode = ""
    private var OTADataList = ArrayList<String>()
    private var strFileCheckSum = ""
    /**
     * OTA step codes held in sendDataType; 0 means no step is active.
     */
    private val SEND_TYPE_BOOT_REQUEST = 1
    private val SEND_TYPE_BOOT_CHECK = 2
    private val SEND_TYPE_FLASH_CLEAR = 3
    private val SEND_TYPE_BOOT_DATA = 4
    private val SEND_TYPE_BOOT_FINISH = 5

    private var sendDataType: Int = SEND_TYPE_DEFAULT

    //OTA重发
    private var OTARetryRunnable: Runnable = object : Runnable {
        override fun run() {
            val combination = ConnectTypeActivity.getInstance().bleCombination
            val nowDevice = ConnectTypeActivity.getInstance().nowSelectDevice
            // If the selected address has no entry in bleCombination, the send is silently
            // skipped.
            val model = combination[nowDevice.address]
            // Sends whatever strSendData holds when this runs, not when it was posted.
            model?.startSendData(strSendData)
        }
    }
    var strSendData: String = ""
    private var iSendUpgradeOverCount: Int = 0
    var strUpdateResult: String = ""
    val fileList = ArrayList<ByteArray>()

    private var sendOTABinTime: Timer = Timer()
    var sendOTABinTime2 = Timer()


    companion object{
        lateinit var liveDataActivity:LiveDataActivity

        // Calling this before any onCreate has run throws UninitializedPropertyAccessException,
        // because the field is lateinit.
        fun getInstance():LiveDataActivity{
            return liveDataActivity
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_data)
        typetag = intent.getBooleanExtra("tag", false)
        // Set before the setup calls so code reached from them can already use getInstance().
        liveDataActivity = this
        areaCountDownWindow = AreaCountDownWindow(this, R.style.dialog_style, 0)
        initUI()
        bindReceiver()
        EventBus.getDefault().register(this)

        showDataViewByCheck(false)
        // Starts the date, balance and SN query chain.
        mHandler.post(checkOTAStateRunnable)

        Log.e("TAG", "setOnItemStateClick: 测试连接速度，到达数据页面")
        val combination = ConnectTypeActivity.getInstance().bleCombination
        val nowDevice = ConnectTypeActivity.getInstance().nowSelectDevice
        val model = combination[nowDevice.address]
        model?.sendCheckPID("AT+PRODUCTINFO=?")
    }

    //检查OTA状态
    private var checkOTAStateRunnable: Runnable = object : Runnable {
        override fun run() {
            mHandler.post(checkDateManufactureAndSNCodeRunnable)
        }
    }

    //检查生产日期和SN码
    private var checkDateManufactureAndSNCodeRunnable: Runnable = object : Runnable {
        // Steps through three reads, 50 ms apart: 0 sends the production-date read (204, 0x02), 1
        // the balance-state read (62, 0x09), 2 the SN read (87, 12). Any other iSendNumber value
        // sends nothing and stops the chain.
        override fun run() {
            if(iSendNumber==0){
                Log.e("LiveDataActivity", "查询设备生产日期....")
                val combination = ConnectTypeActivity.getInstance().bleCombination
                val nowDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                val model = combination[nowDevice.address]
                model?.startSendData(CreateCtrDataHelper.getReadDataByLocNumber(204, 0x02))
                iSendNumber++
                mHandler.removeCallbacks(this)
                mHandler.postDelayed(this, 50)
            }else if (iSendNumber==1){
                Log.e("LiveDataActivity", "查询均衡状态！！！")
                val combination = ConnectTypeActivity.getInstance().bleCombination
                val nowDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                val model = combination[nowDevice.address]
                model?.startSendData(CreateCtrDataHelper.getReadDataByLocNumber(62, 0x09))
                iSendNumber++
                mHandler.removeCallbacks(this)
                mHandler.postDelayed(this, 50)
            }else if (iSendNumber==2){
                Log.e("LiveDataActivity", "查询设备SN码....")
                val combination = ConnectTypeActivity.getInstance().bleCombination
                val nowDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                val model = combination[nowDevice.address]
                model?.startSendData(CreateCtrDataHelper.getReadDataByLocNumber(87, 12)) //获取固件SN码
                // Resetting to 0 lets the next post start the sequence again from the date read.
                // No repost here, so the chain ends after the SN read.
                iSendNumber=0
                mHandler.removeCallbacks(this)
            }

        }
    }

    private var needShowHint = true

    /**是否是老板子*/
    private var oldDevice = true


    /**
     * 发送升级结束命令
     */
    private val runnableSendUpgradeOver = object : Runnable {
        //发送升级结束命令
        override fun run() {
            // Resends the finish command at most three times, 800 ms apart. The run after the
            // third send posts nothing more and decides the outcome.
            if (iSendUpgradeOverCount < 3) {
                iSendUpgradeOverCount++
                val combination = ConnectTypeActivity.getInstance().bleCombination
                val nowDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                val model = combination[nowDevice.address]
                model?.startSendData(strSendData)
                mHandler.postDelayed(this, 800)
            } else {
                // Only this exact result text counts as a failure. Any other text leaves the
                // waiting dialog up for a later reply.
                if (strUpdateResult.equals("升级结果:失败！")) { //设备升级状态失败
                    updateResult(false, strUpdateResult + "失败！")
                } else if (!loadingDialog.isShowing) {
                    loadingDialog.showAndMsg(getString(R.string.qing_shaohou))
                }
            }
        }

    }

    private fun bindReceiver(){
        val intentFilter = IntentFilter().apply {
            addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO")
            addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V")
            addAction("BROADCAST_RECVPIPE_TYPE_VERSION")
            addAction("BROADCAST_RECVPIPE_TYPE_PWD")
            addAction("BROADCAST_READ_HISTORY_REPLY")
            addAction("BROADCAST_SEND_CHANGE_NAME")
            addAction("BROADCAST_BMS_OTA_DATA")
            addAction("BROADCAST_BMS_OTA_DATA_FAILURE")
            addAction("BROADCAST_BMS_OTA_DATA_SNCODE")
            addAction("BROADCAST_SEND_E_MAIL_REPLY")
            addAction("BROADCAST_READ_COMMUNICATION_PRODUCT_DATE")
            addAction("BROADCAST_READ_FORCESTART_AND_CALEFACTION")
            addAction("BROADCAST_SEND_PID")
            addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE")
            addAction("BROADCAST_BMS_BIN_UP_REPLY")
            addAction("CMD_HEAD_WRITE_8110_ACTION")
            addAction("CMD_HEAD_READ_8103_ACTION")
        }
        // A single receiver handles every action listed above.
        mContext.registerReceiver(broadcastReceiver, intentFilter)
    }
}
