package bluetooth.wifiActivity

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import bluetooth.NEWBLE.HistoryActivity
import bluetooth.NEWBLE.NetworkUtils
import bluetooth.adapter.AlarmListAdapter
import bluetooth.adapter.DianChiNumberAdapter
import bluetooth.adapter.MyGridView
import bluetooth.adapter.TemperListAdapter
import bluetooth.bean.OTAReportInfo
import bluetooth.circleprogress.CircleProgress
import bluetooth.circleprogress.DialProgress
import bluetooth.circleprogress.utils.ExcelUtil
import bluetooth.circleprogress.utils.MiscUtil
import bluetooth.view.AlarmInfoView
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.AreaCountDownWindow
import bluetooth.view.AreaDownloadFirmwareWindow
import bluetooth.view.AreaSecurityCodeWindow
import bluetooth.view.AreaWIFIFirmwareWindow
import bluetooth.view.LoadingDialog
import bluetooth.view.SendEmailWindowHint
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.BaseVolume
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.DianchileixingEvent
import com.smart.datalibrary.data.http.HttpHelper
import com.smart.datalibrary.data.http.data.FirmwareInfoResult
import com.smartIPandeInfo.data.WIFIMessageInfo
import java.io.File
import java.io.FileReader
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Scanner
import java.util.Timer
import kotlin.math.roundToInt
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import alterio.BaseActivity
import alterio.HomeFragment
import alterio.MainActivity
import alterio.data.ResultFirmwareInfo
import alterio.http.HttpHelperByUser
import alterio.myView.ChangedianchiTypeDailog
import util.Utils

class WIFILiveDataActivity : BaseActivity() {
    companion object {
        /**
         * Set in onCreate to the most recently created screen and not cleared in this class;
         * getInstance throws UninitializedPropertyAccessException if called before the first
         * onCreate, and after onDestroy it still returns the destroyed instance.
         */
        lateinit var liveDataActivity: WIFILiveDataActivity
        fun getInstance(): WIFILiveDataActivity {
            return liveDataActivity
        }
    }

    lateinit var alarmListAdapter: AlarmListAdapter
    /**
     * Both grid adapters are created in initUI, which onCreate calls before the receiver is bound,
     * so data handlers can use them directly. graidAdapter backs the cell-voltage grid, and the
     * receiver also writes into its list for cells past the 32nd.
     */
    lateinit var graidAdapter: DianChiNumberAdapter
    lateinit var graidTemperAdapter: TemperListAdapter
    //数据列表
    var dcList = ArrayList<String>()
    /**
     * Eight placeholder temperature strings, "0" to "70", that the grid shows until the first data
     * frame replaces the adapter list.
     */
    var temperList = ArrayList<String>()
    /**
     * Rebuilt from the four alarm bit strings on every updateUIByData call. It is passed to
     * HistoryActivity as a Serializable extra and joined into the last spreadsheet column by
     * getDataList, so both see the alarms from the latest frame.
     */
    var alarmInfoList = ArrayList<String>()
    private var checkD7D8 = true
    private var sendEmailWindowHint: SendEmailWindowHint? = null
    private lateinit var areaCountDownWindow: AreaCountDownWindow
    private var areaDownloadFirmwareWindow: AreaDownloadFirmwareWindow? = null
    lateinit var areaSecurityCodeWindow: AreaSecurityCodeWindow
    lateinit var areaSecurityCodeWindow2: AreaSecurityCodeWindow
    lateinit var areaWIFIFirmwareWindow: AreaWIFIFirmwareWindow
    lateinit var changedianchiTypeDailog: ChangedianchiTypeDailog
    lateinit var BMSUpFail: AreaAddWindowHint
    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint
    internal lateinit var loading: LoadingDialog
    /**
     * Security code entered through getSecurityCode; BMSOTAResult sends it with every upgrade
     * result report, so reports made before any entry carry the initial value.
     */
    var safetyCode: String = ""
    /**
     * Firmware rows kept by fileSplit, one text line per entry starting with S3. OTADataListRow is
     * the index of the row sent next and also the numerator of the percentage shown while data
     * rows are acknowledged.
     */
    var OTADataList = ArrayList<String>()
    var OTADataListRow = 0
    /**
     * Eight uppercase hex digits of the file checksum from fileSplit; OTASendDataOrder splits it
     * into the four payload bytes of the check request.
     */
    var strFileCheckSum=""
    /**
     * Reset to 0 at every step change and every verified reply.
     */
    var retrySum = 0
    /**
     * Marks that sendFileDataByDevType already restarted the upgrade once because no rows were
     * loaded. The second time it finds the list empty it gives up and shows BMSUpFail; the flag is
     * not reset in this class, so that restart happens at most once per screen.
     */
    var retryResolutionFile = false
    /**
     * Time of the last sendSaveThingInfo request in epoch milliseconds; starting at 0 lets the
     * first call through at once.
     */
    var timeStamp: Long = 0
    /**
     * Step codes of the BMS upgrade. The same number goes into byte 2 of each request frame and is
     * read back from the reply, so runUpdateStep can match a reply to the step that caused it.
     * SEND_TYPE_DEFAULT is only used as the idle state of sendDataType.
     */
    private var SEND_TYPE_DEFAULT = 0  //默认初始字节发送
    val SEND_TYPE_BOOT_REQUEST = 1   //请求数据
    val SEND_TYPE_BOOT_CHECK = 2   //请求校验
    val SEND_TYPE_FLASH_CLEAR = 3    //固件擦除
    val SEND_TYPE_BOOT_DATA = 4    //数据填充
    val SEND_TYPE_BOOT_FINISH = 5    //升级结束
    /**
     * Step the upgrade is in. runUpdateStep moves it forward only after a reply passes its checks;
     * analysisBMSOTAReply failures and the finish reply return it to SEND_TYPE_DEFAULT.
     */
    var sendDataType = SEND_TYPE_DEFAULT
    /**
     * Handler task posted on mHandler after each step change. Most posts are preceded by
     * removeCallbacks so only one copy is queued, and verified replies and onDestroy remove it.
     */
    var OTARetryRunnable = Runnable {
    }
    /**
     * When true, the next boot-check reply that arrives while no upgrade is running shows
     * checkBMSOTAWindowHint once and clears the flag.
     */
    var needShowHint = false
    /**
     * Removed when a data frame arrives, when a download succeeds, on a restart caused by an empty
     * row list, and in onDestroy.
     */
    var checkOTAStateRunnable: Runnable = Runnable { } //检查升级是否失败
    /**
     * 6 × 30 × 1000 = 180000 ms, three minutes; startOTATimeOut schedules StartOTATimeOutTask
     * after this delay.
     */
    private val lTimeOut: Long = (6 * 30 * 1000).toLong()
    /**
     * Becomes true after a successful SaveThing or SaveThingInfo request. sendSaveThing returns at
     * once while it is true, so the basic device record is posted only until one of them succeeds
     * on this screen.
     */
    var sended=false
    /**
     * Filled by the getFirmwareInfo success callback. downloadFile and fileSplit read it, so
     * calling either before a successful query throws UninitializedPropertyAccessException.
     */
    lateinit var firmwareInfoResult: FirmwareInfoResult
    /**
     * Registered in bindReceiver for the actions listed there and unregistered in onDestroy. Its
     * handlers dereference HomeFragment.instance.nowCkDeviceInfoBean with !!, so they assume a
     * device stays selected for as long as the screen exists.
     */
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Name-change and email replies are handled before the BLE_MAC filter below. The
            // method still reaches that filter afterwards, but no branch of the when matches these
            // two actions.
            if (action.equals("BROADCAST_SEND_CHANGE_NAME", true)) {//修改名称回复
                val iotId = intent.getStringExtra("MAC")//回复的mac
                val result = intent.getBooleanExtra("STATE", false)//是否成功
                // Only a successful rename of the device shown here, compared by iotId ignoring
                // case, updates the title.
                if (HomeFragment.instance.nowCkDeviceInfoBean!!.iotId.equals(iotId, true) && result) {//发现同一个设备，并且成功
                    findViewById<TextView>(R.id.tvBLEName).text =
                        HomeFragment.instance.nowCkDeviceInfoBean!!.nickName //显示新设备名
                }
            }
            if (action.equals("BROADCAST_SEND_E_MAIL_REPLY", true)) {//发送邮件回复
                if (WIFIMainControlActivity.getInstance().isShowActivity) {
                    if (intent.getBooleanExtra("REPLY", true)) {
                        showToast(getString(R.string.fasong_chenggong))
                    } else {
                        showToast(getString(R.string.fasong_shibai2))
                    }
                }
            }
            // Every later action must carry a BLE_MAC equal to the selected iotId, ignoring case.
            // A missing extra gives null, which does not equal a non-null iotId, so such intents
            // return here.
            val mac = intent.getStringExtra("BLE_MAC")
            if (!mac.equals(HomeFragment.instance.nowCkDeviceInfoBean!!.iotId, true)) {
                return
            }
            when {
                action.equals("BROADCAST_BMS_OTA_DATA", true) -> {
                    val history = intent.getStringExtra("BMSOTADATA")!!
                    // The reply is a hex string. Its first 24 characters are 12 bytes, and
                    // characters 24–25 carry their checksum as computed by
                    // NetworkUtils.makeCheckSum. Strings shorter than 26 characters are dropped,
                    // and longer ones are checked on this prefix only.
                    if (history.length < 26) {
                        return
                    }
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
                    // Progress appears only once OTADataListRow is past 1. For example, row 50 of
                    // 200 shows 50 / 200 × 100 = "25.00%".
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
                    // A verified reply cancels the pending retry task and zeroes the retry count
                    // before the step handler schedules the next send.
                    mHandler.removeCallbacks(OTARetryRunnable)
                    retrySum = 0
                    // Characters 4–5 are the third byte, the position where OTASendDataOrder
                    // writes the step code. A reply with "03" there goes to the flash-clear
                    // branch.
                    var iStep = Integer.parseInt(history.substring(4, 6), 16)
                    runUpdateStep(iStep, history)
                }
                action.equals("BROADCAST_BMS_ALI_DATA_00TO7E", true) -> {
                    // Frames are handled only while WIFIMainControlActivity exists and shows view
                    // 1; frames that arrive while another view is shown leave this screen
                    // untouched.
                    if(WIFIMainControlActivity.getInstance()==null){
                        return
                    }
                    if(WIFIMainControlActivity.getInstance().NowShowViewNumber!=1){
                        return
                    }
                    // A data frame arriving cancels the pending checkOTAStateRunnable.
                    mHandler.removeCallbacks(checkOTAStateRunnable)
                    updateUIByData()
                    findViewById<TextView>(R.id.tvDianChiNumber).text =
                        "${getString(R.string.dianchi_bianma)}--"
                    findViewById<TextView>(R.id.tvAppVersion).text =
                        "${getString(R.string.ruanjian_banben)}--"

                    // The battery code and software version come from the state entry of the
                    // selected device; if that entry is missing, the !! throws.
                    findViewById<TextView>(R.id.tvDianChiNumber).text =
                        getString(R.string.dianchi_bianma) + DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strVersionByMachine
                    findViewById<TextView>(R.id.tvAppVersion).text =
                        getString(R.string.ruanjian_banben) + DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strVersionByApplication

                    // Run register 49 holds the cell count. Past 32 cells, grid entries from index
                    // 32 take lastBatteryVArray values shifted by 32: with 40 cells, entries
                    // 32..39 receive lastBatteryVArray[0..7]. This runs after updateUIByData,
                    // which normally has just rebuilt the grid list with one entry per cell.
                    val nodeAmount =
                        DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49].toInt()
                    if (nodeAmount > 32) {
                        for (i in 32 until DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49].toInt()) {
                            graidAdapter.getmDataList()[i] =
                                DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.lastBatteryVArray[i - 32]
                        }
                    }
                    // Full readings are shown in developer mode, when the stored control password
                    // equals a fixed literal, or after the user has passed a password check.
                    // Otherwise showDataViewByCheck(false) hides them again on every frame.
                    if(WIFIMainControlActivity.getInstance().isDeveloperMode){
                        showDataViewByCheck(true)
                    }else if(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strControlPwd == "123456"||WIFIMainControlActivity.getInstance().isCheckedPwd){
                        showDataViewByCheck(true)
                    }else{
                        showDataViewByCheck(false)
                    }
                    // The SN row appears once sNCode has more than one character and is not hidden
                    // again by this handler.
                    if(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.sNCode.length>1){
                        findViewById<LinearLayout>(R.id.llSNCode).visibility=View.VISIBLE
                        findViewById<TextView>(R.id.tvSNCode).text="${getString(R.string.sn_ma)}${DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.sNCode}"
                    }
                    // A forceStart value in 1..180 opens the countdown dialog with that value;
                    // while the dialog is showing, later frames do not reset its time.
                    if(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.forceStart in 1..180){
                        if(areaCountDownWindow.isShowing==false){
                            areaCountDownWindow.show()
                            areaCountDownWindow.setTime(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.forceStart)
                        }
                    }
                    // MOS temperature is shown only for readings strictly between -40 and 65495.
                    // Values outside that range leave the row as it was, which stays hidden if it
                    // was never shown.
                    if(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.MOSTemperature<65495&&DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.MOSTemperature>-40){
                        findViewById<TextView>(R.id.tvMOS).visibility=View.VISIBLE
                        findViewById<TextView>(R.id.tvMOSWenDu).text="${
                            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.MOSTemperature}℃"
                    }
                    // Both reports run after every accepted frame. sendSaveThing stops after its
                    // first success, and sendSaveThingInfo allows one request per three minutes.
                    sendSaveThing()
                    sendSaveThingInfo()
                }
                action.equals("BROADCAST_READ_HISTORY_REPLY", true) -> {
                    // As on the settings tab: the tab that asked (view 1) opens the alarms once
                    if (WIFIMainControlActivity.getInstance().NowShowViewNumber != 1 || !WIFIMainControlActivity.getInstance().isShowActivity) {
                        return
                    }
                    // Closes the query dialog and cancels the five-second timeout started by
                    // tvHistory. It then opens HistoryActivity with alarmInfoList from the latest
                    // data frame rather than with data from this reply. Clearing isShowActivity
                    // makes later replies return at the check above until something sets it again.
                    loadingDialog.dismiss()
                    mHandler.removeCallbacks(historyTimeOut)
                    startActivity(Intent(mContext, HistoryActivity::class.java).putExtra("alarmInfoList", alarmInfoList as java.io.Serializable))
                    WIFIMainControlActivity.getInstance().isShowActivity = false
                }
                action.equals("BROADCAST_SEND_PID", true) -> {
                    findViewById<LinearLayout>(R.id.llPID).visibility=View.VISIBLE
                    val pid = intent.getStringExtra("PID")
                    // A missing or empty PID extra shows "PID:--".
                    findViewById<TextView>(R.id.tvPID).text = if (pid.isNullOrEmpty()) "PID:--" else "PID:$pid"
                }
            }

        }

    }
    /**
     * Counts consecutive failed data-row replies. At 0, 1 and 2 each failure leads to a resend and
     * an increment; at 3 the next failure shows BMSUpFail, so the fourth failure in a row stops
     * retrying. A successful row resets it to 0.
     */
    var yiChang = 0
    /**
     * Set by the boot-request reply, and false when that reply marks a new device. It picks
     * between 13-byte chunked data frames (true) and one 53-byte frame per row (false).
     */
    var oldDevice = true
    /**
     * Dismisses the loading dialog if no history reply arrives within five seconds of the request.
     */
    private var historyTimeOut: Runnable = object : Runnable {
        override fun run() {
            loadingDialog.dismiss()
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so startOTATimeOut replaces it with a new
     * Timer each time it starts the timeout.
     */
    private var otaTimer: Timer = Timer()

    /**
     * Order matters. The companion instance is set before anything can ask for it. The countdown
     * and loading dialogs and initUI's adapters exist before the receiver is bound, so its
     * handlers can use them. The data views start hidden until a frame decides whether to show
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_data)
        liveDataActivity = this
        areaCountDownWindow = AreaCountDownWindow(this, R.style.dialog_style, 0)
        loading = LoadingDialog(mContext, R.style.dialog_style)
        initUI()
        showDataViewByCheck(false)
        //查询产品信息
        DemoApplication.getInstance().StartSendDataByIotIdTimeOut(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId, "AT+PRODUCTINFO=?")
        bindReceiver()
        EventBus.getDefault().register(this)
        DemoApplication.getInstance().getProperties(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId)
    }

    /**
     * Registers broadcastReceiver on mContext with RECEIVER_NOT_EXPORTED, so broadcasts from other
     * apps are not delivered to it.
     */
    private fun bindReceiver() {
        val filter = IntentFilter()
        filter.addAction("BROADCAST_READ_HISTORY_REPLY")
        filter.addAction("BROADCAST_SEND_CHANGE_NAME")
        filter.addAction("BROADCAST_BMS_OTA_DATA")
        filter.addAction("BROADCAST_BMS_OTA_DATA_FAILURE")
        filter.addAction("BROADCAST_SEND_E_MAIL_REPLY")
        filter.addAction("BROADCAST_SEND_PID")
        filter.addAction("BROADCAST_BMS_ALI_DATA_00TO7E")
        mContext.registerReceiver(broadcastReceiver, filter, RECEIVER_NOT_EXPORTED)
    }

    /**
     * Fills the static labels, wires the click handlers, and creates the two grid adapters and two
     * hint dialogs. It must run before the receiver exists, since the data handlers write into
     * these adapters and show these dialogs.
     */
    private fun initUI() {
        //电池名称
        findViewById<TextView>(R.id.tvBLEName).text = HomeFragment.getInstance().nowCkDeviceInfoBean!!.nickName

        //返回到主页面
        findViewById<TextView>(R.id.tvBLEName).setOnClickListener {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // creating a second one and removes the activities above it.
            startActivity(Intent(this@WIFILiveDataActivity.mContext, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ))
            finish()
        }

        //返回到主页面
        findViewById<TextView>(R.id.tvBackList).text = getString(R.string.yuancheng_lianjie)

        findViewById<TextView>(R.id.tvBackList).setOnClickListener {
            startActivity(Intent(this@WIFILiveDataActivity.mContext, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ))
            this.finish()
        }

        // Unlike the two handlers above, this one does not call finish; CLEAR_TOP still removes
        // this screen if MainActivity lies below it in the task.
        findViewById<TextView>(R.id.tvBackType).setOnClickListener {
            startActivity(Intent(this@WIFILiveDataActivity.mContext, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ))
        }

        //历史记录
        findViewById<TextView>(R.id.tvHistory).setOnClickListener {
            // The query dialog and historyTimeOut are armed before sending, so a missing reply
            // still closes the dialog after five seconds; the reply branch in the receiver cancels
            // the timeout. The request is built by CreateCtrDataHelper.getReadDataByLocNumber from
            // 256 and 127.
            loadingDialog.showAndMsg(getString(R.string.zhengzai_chaxun_lishi_jilu))
            mHandler.postDelayed(historyTimeOut, 5000)

            val sendData = CreateCtrDataHelper.getReadDataByLocNumber(256, 127)
            DemoApplication.getInstance().StartSendDataByIotIdTimeOut(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId,sendData)
        }

        findViewById<TextView>(R.id.tvSendEmail).setOnClickListener { sendEmailWindow() }

        //版本
        findViewById<TextView>(R.id.tvAppVersion).text = getString(R.string.ruanjian_banben) + "--"

        //温度列表
        for (i in 0..7) {
            temperList.add((i * 10).toString())
        }

        graidTemperAdapter = TemperListAdapter(mContext, temperList)
        findViewById<MyGridView>(R.id.gridViewTemper).adapter = graidTemperAdapter

        //数组
        for (i in 0..31) {
            // Thirty-two placeholder cell strings, "0" to "310", that the grid shows until the
            // first frame sets the real cell count.
            dcList.add((i * 10).toString())
        }

        graidAdapter = DianChiNumberAdapter(mContext, dcList)
        findViewById<MyGridView>(R.id.gridView).adapter = graidAdapter

        //最高电压
        findViewById<TextView>(R.id.tvZuiGao).setOnClickListener { }
        //最低电压
        findViewById<TextView>(R.id.tvZuiDi).setOnClickListener { }
        //平均电压
        findViewById<TextView>(R.id.tvPingJun).setOnClickListener { }
        //压差
        findViewById<TextView>(R.id.tvYaCha).setOnClickListener { }
        //循环
        findViewById<TextView>(R.id.tvXunHuan).setOnClickListener { }
        //soc功率
        findViewById<TextView>(R.id.tvGongLv).setOnClickListener { }
        // Both the OTA row and tvTest open the security-code dialog of the WIFI upgrade path,
        // getSecurityCode2, not the BMS path.
        findViewById<LinearLayout>(R.id.llOTA).setOnClickListener {
            getSecurityCode2()
        }

        // Shown when the device reports an unfinished upgrade; confirming reopens the WIFI upgrade
        // security-code dialog.
        checkBMSOTAWindowHint = AreaAddWindowHint(mContext, R.style.dialog_style,mContext.getString(R.string.xitong_tishi), object: AreaAddWindowHint.PeriodListener {
            override fun refreshListener(string: String) {
                getSecurityCode2()
            }
        },getString(R.string.dangqian_shebei_shengji_wei_wancheng))

        // Upgrade-failure dialog, shown by the BMS failure paths; its confirm closes this screen.
        BMSUpFail = AreaAddWindowHint(mContext, R.style.dialog_style,mContext.getString(R.string.xitong_tishi), object: AreaAddWindowHint.PeriodListener {
            override fun refreshListener(string: String) {
                finish()
            }
        },getString(R.string.shengji_shibai_tuichu_yemian),true)

        //电池编码
        findViewById<TextView>(R.id.tvDianChiNumber).text = getString(R.string.dianchi_bianma) + "--"

        findViewById<TextView>(R.id.tvTest).setOnClickListener {
            getSecurityCode2()
        }
    }

    /**
     * 更新uI
     */
    private fun updateUIByData(
    ) {
        // Nothing is drawn until the set-register list has at least one entry. The run-register
        // reads below use indices up to 57.
        if ((DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadSet.size < 1)) {
            return
        }
        // Run register 42 is the state of charge in tenths of a percent, so 875 becomes 87.5. A
        // raw 0xFFFF becomes 6553.5, which updateNowValue treats as no reading.
        updateNowValue((DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[42] as Int) / 10.0f)


        //获取当前电流
        var dianliu =

            (((DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[41] as Int) - 30000) * 0.1)

        // Certain parameter pairs need the current scaled by a fixed factor
        val lb1 = String.format(
            Locale.ENGLISH,
            "%.2f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadSet[12] as Int) * 0.001f,
        )
        val lb2 = String.format(
            Locale.ENGLISH,
            "%.2f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadSet[14] as Int) * 0.001f,
        )
        // Current is run register 41 minus an offset of 30000, in 0.1 A units: 30250 gives 25.0 A
        // and 29900 gives -10.0 A. Set registers 12 and 14 are scaled by 0.001 and compared as
        // two-decimal text. Raw 3710 and 2710 read "3.71" and "2.71" and multiply the current by
        // 3.472 (25.0 A becomes 86.8 A); 3720 with 2720 multiplies it by 3.37. getDataList repeats
        // this rule so the export matches the screen.
        if (lb1 == "3.71" && lb2 == "2.71") {
            dianliu *= 3.472


        } else if (lb1 == "3.72" && lb2 == "2.72") {
            dianliu *= 3.37
        }


        val temp = findViewById<TextView>(R.id.tvDLValue)
        temp.text = String.format(
            Locale.ENGLISH,
            "%.1f",

            dianliu,
        ) + "A"
        // Total voltage is run register 40 in 0.1 V units, so 532 shows "53.2V".
        val temp2 = findViewById<TextView>(R.id.tvDYValue)
        temp2.text = String.format(
            Locale.ENGLISH,
            "%.1f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[40] as Int) * 0.1,
        ) + "V"


        // Remaining capacity is run register 48 in 0.1 Ah units.
        val temp3 = findViewById<TextView>(R.id.tvRLValue)
        temp3.text = String.format(
            Locale.ENGLISH,
            "%.1f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[48] as Int) * 0.1,
        ) + "Ah"
        //充电开关
        val isCDMos =
            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[53]
        // Only the exact value 1 counts as ON, and any other value shows OFF. Register 53 drives
        // the charge switch, 54 the discharge switch and 52 the balance switch.
        if (isCDMos == 1) {
            findViewById<ImageView>(R.id.imgCDMOS).setImageResource(R.drawable.img_switch_on)
            findViewById<TextView>(R.id.tvCDMOS).text = " ON"
        } else {
            findViewById<ImageView>(R.id.imgCDMOS).setImageResource(R.drawable.img_switch_off)
            findViewById<TextView>(R.id.tvCDMOS).text =  " OFF"
        }
        //放电开关
        val isFDMos =
            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[54]
        if (isFDMos == 1) {
            findViewById<ImageView>(R.id.imgFDMOS).setImageResource(R.drawable.img_switch_on)
            findViewById<TextView>(R.id.tvFDMOS).text = " ON"
        } else {
            findViewById<ImageView>(R.id.imgFDMOS).setImageResource(R.drawable.img_switch_off)
            findViewById<TextView>(R.id.tvFDMOS).text =  " OFF"
        }

        //均衡开关
        val isJHMos =
            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[52]
        // Registers 43, 44, 55 and 56 read below are millivolts shown with three decimals, so 3345
        // shows "3.345v". Register 51 is the cycle count, and 57 is divided by 1000 and shown as
        // kw.
        if (isJHMos == 1) {
            findViewById<ImageView>(R.id.imgJH).setImageResource(R.drawable.img_switch_on)
            findViewById<TextView>(R.id.tvJH).text = " ON"
        } else {
            findViewById<ImageView>(R.id.imgJH).setImageResource(R.drawable.img_switch_off)
            findViewById<TextView>(R.id.tvJH).text = " OFF"
        }

        //最高电压
        findViewById<TextView>(R.id.tvZuiGao).text = String.format(
            Locale.ENGLISH,
            "%.3f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[43] as Int) / 1000f
        ) + "v"
        //最低电压
        findViewById<TextView>(R.id.tvZuiDi).text = String.format(
            Locale.ENGLISH,
            "%.3f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[44] as Int) / 1000f
        ) + "v"
        //平均电压
        findViewById<TextView>(R.id.tvPingJun).text = String.format(
            Locale.ENGLISH,
            "%.3f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[55] as Int) / 1000f
        ) + "v"
        //压差
        findViewById<TextView>(R.id.tvYaCha).text = String.format(
            Locale.ENGLISH,
            "%.3f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[56] as Int) / 1000f
        ) + "v"

        //循环
        findViewById<TextView>(R.id.tvXunHuan).text = String.format(
            Locale.ENGLISH,
            "%d",
            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[51]
        ) + getString(R.string.ci_shu)

        //功率
        findViewById<TextView>(R.id.tvGongLv).text = String.format(
            Locale.ENGLISH,
            "%.3f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[57] as Int) / 1000f,
        ) + "kw"

        // The list is rebuilt on every frame. Each of the four alarm words is a string read from
        // its last character to its first, and the character at index i stands for bit 15 - i.
        // With 16 characters, the last one is bit 0, so messages come out from bit 0 upward. Any
        // character other than "0" adds that bit's message: "0000000000000101" in word 1 adds bits
        // 0 and 2.
        alarmInfoList.clear()
        val strAlarmInfo1 = DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.alarmInfo1
        for (i in strAlarmInfo1.length - 1 downTo 0) {
            alarmInfoList.addAll(alarmInfoByNumber1(strAlarmInfo1.substring(i, i + 1), i))
        }

        val strAlarmInfo2 = DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.alarmInfo2
        for (i in strAlarmInfo2.length - 1 downTo 0) {
            alarmInfoList.addAll(alarmInfoByNumber2(strAlarmInfo2.substring(i, i + 1), i))
        }
        val strAlarmInfo3 = DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.alarmInfo3
        for (i in strAlarmInfo3.length - 1 downTo 0) {
            alarmInfoList.addAll(alarmInfoByNumber3(strAlarmInfo3.substring(i, i + 1), i))
        }
        val strAlarmInfo4 = DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.alarmInfo4
        for (i in strAlarmInfo4.length - 1 downTo 0) {
            alarmInfoList.addAll(alarmInfoByNumber4(strAlarmInfo4.substring(i, i + 1), i))
        }

        //电流
        val fJunHengDianliu = DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.fJunHengDianLiu
        findViewById<TextView>(R.id.tvJHdianliu).text = String.format(
            Locale.ENGLISH,
            "%.1f",
            fJunHengDianliu,
        ) + "A"
        // Count and rows are redrawn from scratch on each frame: removeAllViews clears the
        // previous AlarmInfoView rows before one row per message is added.
        findViewById<TextView>(R.id.tvAlarmMaxNumber).text = alarmInfoList.size.toString()
        findViewById<LinearLayout>(R.id.llAlarmInfo).removeAllViews()
        alarmInfoList.forEach {
            val view = AlarmInfoView(mContext)
            view.setAlarmInfo(it)
            findViewById<LinearLayout>(R.id.llAlarmInfo).addView(view)
        }
        // Run register 50 is the sensor count, capped at 8 to match the eight temperature slots,
        // so 10 sensors show 8. batteryTemperArray is read only for indices below the capped
        // count.
        var iTemperMaxNumber =
            ((DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[50]) as Int)
        if (iTemperMaxNumber > 8)
            iTemperMaxNumber = 8
        findViewById<TextView>(R.id.tvTemperMaxNumber).text = iTemperMaxNumber.toString()
        val list1 = ArrayList<String>()
        for (i in 0 until iTemperMaxNumber) {
            list1.add(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.batteryTemperArray[i])
        }
        graidTemperAdapter.setDataList(list1)
        var iDianChiMaxNumber =
            ((DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49]) as Int)

        findViewById<TextView>(R.id.tvDianChiMaxNumber).text =
            iDianChiMaxNumber.toString()
        val list2 = ArrayList<String>()

        // One entry per cell, from run register 49. A value from batteryVArray comes first;
        // otherwise the grid keeps the value it already had at that index, which is how cells past
        // 32 written by the receiver survive; failing both, the entry is "0.00V". With 40 cells
        // and 32 values in batteryVArray, entries 32..39 come from the old grid list.
        for (i in 0 until iDianChiMaxNumber) {
            if (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.batteryVArray.size > i) {
                list2.add(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.batteryVArray[i])
            } else if ((graidAdapter.getmDataList().size > i)) {
                list2.add(graidAdapter.getmDataList()[i])
            } else {
                list2.add("0.00V")
            }
        }
        graidAdapter.setDataList(list2)


        // Set register 9 picks the chemistry label for values 0, 1 and 2; any other value leaves
        // the previous label in place.
        when (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadSet[9]) {
            0 -> {
                findViewById<TextView>(R.id.tvdianchileixing).text = Editable.Factory.getInstance()
                    .newEditable(getString(R.string.linsuan_tieli))
            }
            1 -> {
                findViewById<TextView>(R.id.tvdianchileixing).text =
                    Editable.Factory.getInstance().newEditable(getString(R.string.san_yuan_li))
            }
            2 -> {
                findViewById<TextView>(R.id.tvdianchileixing).text = Editable.Factory.getInstance()
                    .newEditable(getString(R.string.tai_suanli))
            }
        }

        // The chemistry dialog opens only while nothing is stored under iotId + "//type".
        // showchangdianchitype stores a value as soon as it opens the dialog, so the dialog
        // appears once per device.
        if (DemoApplication.getInstance().getValueBySharedPreferences(HomeFragment.instance.nowCkDeviceInfoBean!!.iotId + "//type") == "") {
            showchangdianchitype()
        }

    }

    private fun updateNowValue(iValue: Float){
        // 0xFFFF / 10 = 6553.5 is the no-reading marker: it shows "--", empties both progress
        // views and swings the needle back to -110°.
        if (iValue == 0xFFFF / 10.0f){
            var tvNowValue = findViewById<TextView>(R.id.tvNowValue)
            tvNowValue.text = "--"
            var mCircleProgress = findViewById<CircleProgress>(R.id.circle_progress_bar)
            mCircleProgress.setValue(0f)
            var mDialProgress = findViewById<DialProgress>(R.id.dial_progress_bar)
            mDialProgress.setValue(0f)
            var imgZhiZhen = findViewById<ImageView>(R.id.imgZhiZhen)
            startAnimator(imgZhiZhen.rotation,-110f,1000)
        }else {
            var tvNowValue = findViewById<TextView>(R.id.tvNowValue)
            tvNowValue.text = MiscUtil.getSOCData(iValue) + "%"
            var mCircleProgress = findViewById<CircleProgress>(R.id.circle_progress_bar)
            mCircleProgress.setValue(iValue)
            var mDialProgress = findViewById<DialProgress>(R.id.dial_progress_bar)
            mDialProgress.setValue(iValue)
            // The needle maps 0..100% onto -110°..110°: 25% gives -55°, 50% gives 0° and 100%
            // gives 110°.
            var imgZhiZhen = findViewById<ImageView>(R.id.imgZhiZhen)
            // 指针在 -110° 到 110° 之间按百分比转动
            startAnimator(imgZhiZhen.rotation,(iValue / 100f * 220f) - 110f,1000)
        }
    }

    /**
     * Animates the needle from its current rotation, so a frame that arrives mid-animation starts
     * from wherever the needle is. Each call creates and starts its own ValueAnimator lasting
     * animTime milliseconds.
     */
    private fun startAnimator(start: Float, end: Float, animTime: Long){
        var stepValueAnimator = ValueAnimator.ofFloat(start, end)
        stepValueAnimator.duration = animTime
        stepValueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator) {
                var tempFloat = animation.animatedValue.toString().toFloat()
                findViewById<ImageView>(R.id.imgZhiZhen).rotation = tempFloat
            }

        })
        stepValueAnimator.start()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Fixes a ListView's height so all rows fit. Each row is measured unconstrained and counted as
     * its height plus 10, then the dividers between rows, another 10 per row and a final 20 are
     * added. Three 40 px rows with 1 px dividers give 150 + 2 + 30 + 20 = 202 px. A ListView with
     * no adapter is left unchanged.
     */
    fun setListViewHeightBasedOnChildren(listView:ListView) {
        var listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            var totalHeight = 0;
            var count = listAdapter.getCount();
            for (i in 0 until count) {
                var listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += (listItem.measuredHeight+10);
            }
            val params = listView.layoutParams
            params.height = (totalHeight + listView.dividerHeight * (listAdapter.count-1)+listAdapter.getCount()*10+20)
            listView.setLayoutParams(params);

        }
    }

    /**
     * Handles a verified upgrade reply by its step code; codes other than the five known ones do
     * nothing. Each accepted step sets sendDataType to the next request and re-posts
     * OTARetryRunnable, so device replies pace the upgrade.
     */
    private fun runUpdateStep(iStep: Int, strData: String) {
        if (iStep == SEND_TYPE_BOOT_REQUEST) {
            //比较新旧设备特征值
            oldDevice = true

                var strNewOldEqui: String
                // For a 26-character reply, characters length-4 to length-2 are the byte before
                // the checksum. A value of 5A there marks a new device, which takes 48-byte data
                // frames; anything else keeps oldDevice true. The reply then triggers fileSplit,
                // which loads the rows and moves on to the check request.
                if (strData.substring(strData.length - 4, strData.length - 2).equals("5A", true)) { //新设备
                    oldDevice = false
                    strNewOldEqui = "新设备"
                } else { //旧设备
                    strNewOldEqui = "旧设备"
                }
                Log.e("TAG", "onReceive: 新旧设备特征值" + strData.substring(strData.length - 4, strData.length - 2) + "，" + strNewOldEqui)
                retrySum = 0
                mHandler.removeCallbacks(OTARetryRunnable)
                fileSplit()

        } else if (iStep == SEND_TYPE_BOOT_CHECK) { //升级检查应答

            // A check reply while idle means no upgrade was started from here, so it may only
            // raise the hint dialog. During an upgrade the reply must pass analysisBMSOTAReply,
            // which ends the upgrade itself on failure.
            if (sendDataType == SEND_TYPE_DEFAULT) {
                if (needShowHint) { //判断需不需要提示，如果需要就提示没进入升级模式的BMS
                    if (!checkBMSOTAWindowHint.isShowing) {
                        checkBMSOTAWindowHint.show()
                    }
                    needShowHint = false
                }
            } else {
                //检查升级应答数据包，看是否能固件更新下一步
                if (!analysisBMSOTAReply(strData)){ //解析数据包 失败
                    return
                }
                sendDataType = SEND_TYPE_FLASH_CLEAR

                retrySum = 0
                mHandler.removeCallbacks(OTARetryRunnable)
                mHandler.post(OTARetryRunnable)

            }
        } else if (iStep == SEND_TYPE_FLASH_CLEAR) { //升级清Flash数据应答

            //检查升级应答数据包，看是否能固件更新下一步
            if (!analysisBMSOTAReply(strData)){ //解析数据包 失败
                return
            }

            // Flash is cleared, so data rows start at OTADataListRow, which fileSplit reset to 0.
            sendDataType = SEND_TYPE_BOOT_DATA
            retrySum = 0
            mHandler.removeCallbacks(OTARetryRunnable)
            mHandler.post(OTARetryRunnable)

        } else if (iStep == SEND_TYPE_BOOT_DATA) { //升级数据传输应答

            //检查升级应答数据包，看是否能固件更新下一步
            if (strData.substring(8,10).toInt(16) != 1){ //解析数据包 失败

                // A data reply whose byte 4 (characters 8–9) is not 01 is a failed row; yiChang
                // sets how many resends are made. The row index is not advanced, so a resend
                // carries the same OTADataListRow. After the fourth failure sendDataType stays at
                // the data step while BMSUpFail is shown.
                if(yiChang>2){
                    if (!BMSUpFail.isShowing) {
                        BMSUpFail.show()
                    }
                }else{
                    yiChang++
                    Log.e("TAG", "onReceive: 第" + OTADataListRow + "行数据出现异常，需要重发！！！！")
                    mHandler.removeCallbacks(OTARetryRunnable)
                    mHandler.post(OTARetryRunnable)
                }
                return
            }

            // Each acknowledged row moves the index on by one. After the reply for the last row
            // (index 199 of 200), OTADataListRow reaches 200 and the next request is the finish
            // frame.
            OTADataListRow++

            if (OTADataListRow >= OTADataList.size) {
                sendDataType = SEND_TYPE_BOOT_FINISH
            }

            yiChang=0

            retrySum = 0
            mHandler.removeCallbacks(OTARetryRunnable)
            mHandler.post(OTARetryRunnable)

        } else if (iStep == SEND_TYPE_BOOT_FINISH) { //升级结束应答

            //检查升级应答数据包，看是否能固件更新下一步
            if (!analysisBMSOTAReply(strData)){ //解析数据包 失败
                return
            }
            // Finish acknowledged: the step goes back to idle, success is reported to the server
            // and the progress dialog closes.
            sendDataType = SEND_TYPE_DEFAULT
            retrySum = 0
            mHandler.removeCallbacks(OTARetryRunnable)
            showToast(getString(R.string.shengji_jieshu))
            BMSOTAResult(true)
            loadingDialog.dismiss()
        }

    }

    /**
     * Shows or hides the top value rows, the alarm section and the battery section together; the
     * receiver calls it on every frame with the result of its access check.
     */
    fun showDataViewByCheck(isShowAll:Boolean){
        if(isShowAll){
            findViewById<LinearLayout>(R.id.llTopIcon).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llTopName).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llTopValue).visibility = View.VISIBLE
            findViewById<View>(R.id.lineAlarmTop).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llAlarmView).visibility = View.VISIBLE
            findViewById<View>(R.id.lineBatteryTop).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llBatteryView).visibility = View.VISIBLE

        }else{
            findViewById<LinearLayout>(R.id.llTopIcon).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTopName).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTopValue).visibility = View.GONE
            findViewById<View>(R.id.lineAlarmTop).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llAlarmView).visibility = View.GONE
            findViewById<View>(R.id.lineBatteryTop).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llBatteryView).visibility = View.GONE
        }
    }

    /**
     * Maps one character of alarm word 1 to at most one localized message. "0" gives an empty
     * list, and anything else gives the message for bit 15 - iNumber. All 16 bit positions have a
     * message in this word.
     */
    private fun alarmInfoByNumber1(strState: String, iNumber: Int): java.util.ArrayList<String>{
        var alUserData = java.util.ArrayList<String>()
        when (strState) {
            "0" -> {

            }
            else -> {
                when(15 - iNumber){
                    0 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_dianya_guogao1));
                    }
                    1 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_dianya_guogao2));
                    }
                    2 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_dianya_guodi1));
                    }
                    3 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_dianya_guodi2));
                    }
                    4 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_zongya_guogao1));
                    }
                    5 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_zongya_guogao2));
                    }
                    6 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_zongya_guodi1));
                    }
                    7 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_zongya_guodi2));
                    }
                    8 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongwen_guogao1));
                    }
                    9 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongwen_guogao2));
                    }
                    10 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongwen_guodi1));
                    }
                    11 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongwen_guodi2));
                    }
                    12 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_fangwen_guogao1));
                    }
                    13 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_fangwen_guogao2));
                    }
                    14 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_fangwen_guodi1));
                    }
                    15 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_fangwen_guodi2));
                    }
                }

            }
        }

        return alUserData
    }

    /**
     * Same mapping for alarm word 2. Bits 12 to 15 have no message, so a set character there
     * yields an empty list.
     */
    private fun alarmInfoByNumber2(strState: String, iNumber: Int): java.util.ArrayList<String>{
        var alUserData = java.util.ArrayList<String>()
        when (strState) {
            "0" -> {

            }
            else -> {
                when(15 - iNumber){
                    0 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongdian_guoliu1));
                    }
                    1 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongdian_guoliu2));
                    }
                    2 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_fangdian_guoliu1));
                    }
                    3 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_fangdian_guoliu2));
                    }
                    4 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_soc_guogao1));
                    }
                    5 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_soc_guogao2));
                    }
                    6 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_soc_guodi1));
                    }
                    7 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_soc_guodi2));
                    }
                    8 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_yacha_guoda1));
                    }
                    9 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_yacha_guoda2));
                    }
                    10 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_wencha_guoda1));
                    }
                    11 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_wencha_guoda2));
                    }
                }

            }
        }

        return alUserData

    }

    /**
     * Same mapping for alarm word 3, which has a message for every one of the 16 bits.
     */
    private fun alarmInfoByNumber3(strState: String, iNumber: Int): java.util.ArrayList<String>{
        var alUserData = java.util.ArrayList<String>()
        when (strState) {
            "0" -> {

            }
            else -> {
                when(15 - iNumber){
                    0 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongmos_guowen));
                    }
                    1 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_fangmos_guowen));
                    }
                    2 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongmos_chuangan));
                    }
                    3 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_fangmos_chuangan));
                    }
                    4 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongmos_zhanlian));
                    }
                    5 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_fangmos_zhanlian));
                    }
                    6 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongmos_duanlu));
                    }
                    7 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_fangmos_duanlu));
                    }
                    8 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_afe_xinpian));
                    }
                    9 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_canji_diaoxian));
                    }
                    10 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_danwen_guzhang));
                    }
                    11 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_eeprom_guzhang));
                    }
                    12 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_rtc_guzhang));
                    }
                    13 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_yuchong_shibai));
                    }
                    14 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_zhengche_tongxun));
                    }
                    15 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_neiwang_tongxun));
                    }
                }

            }
        }

        return alUserData

    }

    /**
     * Same mapping for alarm word 4. Bit 7 gives the fixed text "Reserved" instead of a resource
     * string, and bits 10 to 15 give nothing.
     */
    private fun alarmInfoByNumber4(strState: String, iNumber: Int): java.util.ArrayList<String>{
        var alUserData = java.util.ArrayList<String>()
        when (strState) {
            "0" -> {

            }
            else -> {
                when(15 - iNumber){
                    0 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_dianliu_mokuai));
                    }
                    1 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_neizongya_mokuai));
                    }
                    2 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_duanlu_baohu));
                    }
                    3 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_diya_jinchong));
                    }
                    4 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_gps_ruan_kaiguang));
                    }
                    5 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_chongdian_gui_lixiang));
                    }
                    6 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_reshikong));
                    }
                    7 -> {
                        alUserData.add("Reserved");
                    }
                    8 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_junhengmokuaitongxunguzhang));
                    }
                    9 -> {
                        alUserData.add(getMContext().getString(R.string.alarm_jiunhengtiaojianbumanzu));
                    }

                }

            }
        }

        return alUserData

    }

    /**
     * Opens the security-code dialog of the BMS upgrade path. Each call builds a new dialog into
     * areaSecurityCodeWindow; the entered code starts the firmware query and is kept in safetyCode
     * for the result reports.
     */
    fun getSecurityCode() {
        areaSecurityCodeWindow = AreaSecurityCodeWindow(getMContext(), R.style.dialog_style, object : AreaSecurityCodeWindow.PeriodListener {
            override fun refreshListener(code: String) {
                getFirmwareInfo(code)
                safetyCode = code
            }

            override fun cancelListener() {
            }
        },getString(R.string.shuru_anquan_gujian))
        if (!areaSecurityCodeWindow.isShowing)
            areaSecurityCodeWindow.show()
    }

    /**
     * Queries firmware info for the selected device. The device is identified by its SN code when
     * Utils.SNCodeCheck accepts it; otherwise by iotId, which is also used when the device has no
     * state entry. On success the result is stored and the download is offered; on failure the
     * error is shown and a failed upgrade is reported.
     */
    fun getFirmwareInfo(code: String) {
        //productId, fwVersion, targetVersion,sNCode, safetyCode
        var iotId = HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId
        if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId] != null) {
            if (!Utils.SNCodeCheck(DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode))
                iotId = HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId
            else
                iotId = DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode
        }
        HttpHelper.getInstance().getFirmwareInfo(DemoApplication.getInstance().language,code, iotId, object : HttpHelper.HttpCallBack{
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                // The result is cast with as, so a callback value of another type throws
                // ClassCastException here.
                firmwareInfoResult = strResultInfo as FirmwareInfoResult
                showFirmwareInfo(firmwareInfoResult)
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                showToast(getString(R.string.chaxun_gujian_shibai) + strErrorInfo)
                BMSOTAResult(false)
            }
        })
    }

    /**
     * Closes the code dialog and offers the download. The size is in whole kilobytes by integer
     * division: 10240 bytes show "10KB" and 1500 bytes show "1KB". The window is not shown while
     * the loading dialog is up.
     */
    fun showFirmwareInfo(firmwareInfoResult: FirmwareInfoResult) {
        areaSecurityCodeWindow.dismiss()
        val fileBit = firmwareInfoResult.data.fileSize / 1024
        areaDownloadFirmwareWindow = AreaDownloadFirmwareWindow(getMContext(), R.style.dialog_style,firmwareInfoResult.data.versions,
            "" + fileBit + "KB",  showFirmwareInfoListener())
        if (!loadingDialog.isShowing)
            areaDownloadFirmwareWindow!!.show()
    }

    fun downloadFile () {
        // Downloads originFileName from fileUrl; fileSplit later looks for the file under cacheDir
        // with that same name.
        HttpHelper.getInstance().onDownloadFirmware(this ,firmwareInfoResult.data.originFileName, firmwareInfoResult.data.fileUrl, downloadFileCallback())
    }

    fun BMSOTAResult (state: Boolean) {
        val iotId: String
        // Reports the upgrade outcome using the same identifier rule as getFirmwareInfo (SN code
        // if valid, else iotId), together with the stored safetyCode.
        if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId] != null) {
            if (!Utils.SNCodeCheck(DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode))
                iotId = HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId
            else
                iotId = DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode
        } else {
            iotId = HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId
        }
        HttpHelper.getInstance().BMSOTAResult(DemoApplication.getInstance().language, iotId, safetyCode, bmsOtaResultCallback(), state)
    }

    /**
     * Loads the firmware rows and starts the check step. Only lines beginning with S3, in any
     * case, are kept. The checksum adds the character bytes of each kept line, including "S3"
     * itself: a line "S3" alone adds 0x53 + 0x33 = 134, which prints as "00000086". A missing file
     * shows a toast and leaves the row list empty and the step unchanged.
     */
    fun fileSplit() {
        OTADataList.clear()
        val s19File = File(cacheDir.path + "/" + firmwareInfoResult.data.originFileName)
        if (!s19File.exists()) {
            showToast(getString(R.string.wenjian_bu_cunzai))
            return
        }
        val fr = FileReader(s19File.path)
        val s = Scanner(fr)
        //从文本列表中依次获取每个数据行，计算出全部文件的校验和
        var fileCheckSum = 0
        while (s.hasNextLine()) {
            val usefulStr = s.nextLine()
            if (usefulStr.length >= 2 && usefulStr.substring(0,2).equals("S3", true)) {
                val nowByteArray = usefulStr.toByteArray()
                val nowLength = nowByteArray.size
                for (i in 0 until nowLength)
                    fileCheckSum += nowByteArray[i]
                OTADataList.add(usefulStr)
            }
        }
        strFileCheckSum = String.format(Locale.ENGLISH, "%08X", fileCheckSum)
        Log.e("LiveDataActivity", "升级文件拆包完成，共" + OTADataList.size + "行，总的校验和：" + strFileCheckSum + ",fileSplit: s19File.path=" + s19File.path)
        // Rows restart at 0, and the check request is posted next.
        OTADataListRow = 0
        retrySum = 0
        sendDataType = SEND_TYPE_BOOT_CHECK
        mHandler.post(OTARetryRunnable)
    }

    /**
     * Exposes the private idle step code to other classes.
     */
    fun getSEND_TYPE_DEFAULT() : Int {
        return SEND_TYPE_DEFAULT
    }

    //升级报文指令
    fun OTASendDataOrder(number: Int) {
        //旧设备所需升级数据是13个字节
        val byteArray = ByteArray(if (number == 4 && !oldDevice) 53 else 13)
        // Frame layout: byte 0 is A5, byte 1 is 40, byte 2 the step, byte 3 the payload length,
        // the payload from byte 4, and the last byte a checksum filled in by sendOTADataInfo. Old
        // devices and non-data steps use 8 payload bytes (4 + 8 + 1 = 13); new-device data frames
        // use 0x30 = 48 (4 + 48 + 1 = 53).
        byteArray[3] = 0x8
        //判断如果是新设备，则发送的数据长度多出来40个字节
        if ((number == 4) && !oldDevice) {
            byteArray[3] = 0x30
        }
        byteArray[0] = 0xA5.toByte()
        byteArray[1] = 0x40
        byteArray[2] = number.toByte()
        when(number) {
            //请求进入升级模式
            SEND_TYPE_BOOT_REQUEST -> {
                for (i in 0..7) {
                    byteArray[4 + i] = 0
                }
                sendOTADataInfo(byteArray)
            }
            //升级文件数据校验
            SEND_TYPE_BOOT_CHECK -> {
                for (i in 0..3) {
                    // The check payload is the file checksum in big-endian order, so "00001A2B"
                    // becomes 00 00 1A 2B, followed by four zero bytes.
                    byteArray[4 + i] = strFileCheckSum.substring(i*2, (i+1) * 2).toInt(16).toByte()
                }
                for (i in 0..3) {
                    byteArray[8 + i] = 0
                }
                sendOTADataInfo(byteArray)
            }
            //擦除升级区固件
            SEND_TYPE_FLASH_CLEAR -> {
                for (i in 0..7) {
                    byteArray[4 + i] = 0
                }
                sendOTADataInfo(byteArray)
            }
            //数据填充
            SEND_TYPE_BOOT_DATA -> {
                // The data payload comes from the current row, so OTADataListRow must point at the
                // row being sent.
                sendFileDataByDevType(byteArray)
            }
            //升级结束
            SEND_TYPE_BOOT_FINISH -> {
                for (i in 0..7) {
                    byteArray[4 + i] = 0
                }
                sendOTADataInfo(byteArray)
            }
        }
    }

    private fun sendFileDataByDevType(sendByteData: ByteArray) {
        // On the first attempt, an empty row list restarts from the boot request after one second,
        // and that reply runs fileSplit again. On the second attempt it closes the progress
        // dialog, goes idle and shows BMSUpFail.
        if (OTADataList.size < 1) {
            if (!retryResolutionFile) {
                getMHandler().removeCallbacks(checkOTAStateRunnable)
                sendDataType = SEND_TYPE_BOOT_REQUEST
                retrySum = 0
                getMHandler().removeCallbacks(OTARetryRunnable)
                getMHandler().postDelayed(OTARetryRunnable, 1000)
                Log.e("LiveDataActivity", "sendFileDataByDevType: 文件还没有拆包，需要重新拆包")
                retryResolutionFile = true
            } else {
                if (getLoadingDialog().isShowing) {
                    getLoadingDialog().dismiss()
                    getMHandler().removeCallbacks(OTARetryRunnable)
                }
                sendDataType = SEND_TYPE_DEFAULT
                if (!BMSUpFail.isShowing) BMSUpFail.show()
            }
            return
        }
        // The row is sent as the ASCII bytes of its text, starting with the characters "S3", not
        // as bytes decoded from its hex digits. An OTADataListRow past the end of the list throws
        // IndexOutOfBoundsException.
        val rowDataArray = OTADataList[OTADataListRow].toByteArray()
        Log.e(
            "LiveDataActivity", "OTASendDataOrder: 发送升级包：" + OTADataList[OTADataListRow] + "，第"
                    + (OTADataListRow + 1) + "行..."
        )
        // Old devices get the row in 8-byte chunks on a background thread, 50 ms apart. A 45-byte
        // row needs 5 full chunks plus one of 5 bytes padded with 3 zeros, six frames in all. The
        // same sendByteData array is rewritten for each chunk, so a frame's contents hold only
        // until the next chunk is copied in.
        if (oldDevice) {
            var iSendNumber = 0
            var iMaxCount = rowDataArray.size / 8
            val iYu = rowDataArray.size % 8
            if (iYu > 0) {
                iMaxCount += 1
            }
            val finalIMaxCount = iMaxCount
            object : Thread() {
                override fun run() {
                    super.run()
                    while (iSendNumber < finalIMaxCount) {
                        val bs1 = ByteArray(8)
                        if (iSendNumber == finalIMaxCount - 1 && iYu > 0) {
                            //最后要发的包长度不足8字节
                            System.arraycopy(rowDataArray, iSendNumber * 8, bs1, 0, iYu)
                            //发送之前对当前最后不足8字节的空位置补0
                            for (i1 in 0 until 8 - iYu) {
                                bs1[iYu + i1] = 0
                            }
                        } else {
                            System.arraycopy(rowDataArray, iSendNumber * 8, bs1, 0, 8)
                        }
                        for (i in 0..7) {
                            sendByteData[i + 4] = bs1[i]
                        }
                        sendOTADataInfo(sendByteData)
                        iSendNumber++
                        Thread.sleep(50)
                    }
                }
            }.start()
        } else {
            //新设备 当前包一次性发完 不用分包
            val bs = ByteArray(48)
            // A new device takes the whole row in one 48-byte payload padded with zeros; a row
            // longer than 48 bytes makes System.arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(rowDataArray, 0, bs, 0, rowDataArray.size)
            //占位符补0
            for (i in 0 until 48 - rowDataArray.size) {
                bs[rowDataArray.size + i] = 0x00
            }
            for (i in 0..47) {
                sendByteData[i + 4] = bs[i]
            }
            sendOTADataInfo(sendByteData)
        }
    }


    private fun sendOTADataInfo(sendByteData: ByteArray) {
        // Writes the checksum of every byte except the last into the last byte, then logs the
        // whole frame as hex.
        val bs = ByteArray(sendByteData.size - 1)
        System.arraycopy(sendByteData, 0, bs, 0, bs.size)
        val makeCheckSumByBytes = makeCheckSumByBytes(bs)
        sendByteData[sendByteData.size - 1] = makeCheckSumByBytes
        Log.e("LiveDataActivity", "OTASendDataOrder:   转成字符串" + BaseVolume.bytesToHexString(sendByteData))
    }

    /**
     * 对字节数组中的字节进行累加求和，再对256取模，得到校验和
     */
    fun makeCheckSumByBytes(bytes: ByteArray): Byte {
        // Bytes are signed, so the running sum can go negative, and Kotlin's % keeps the sign;
        // toByte keeps only the low 8 bits, which gives the same byte as an unsigned sum. A5 40 02
        // 08 sums to -91 + 64 + 2 + 8 = -17, and -17 as a byte is EF, matching 165 + 64 + 2 + 8 =
        // 239 = 0xEF.
        var sum = 0
        for (b in bytes) {
            sum += b.toInt()
        }
        return (sum % 256).toByte()
    }

    /**
     * 解析升级信息
     */
    fun analysisBMSOTAReply(data: String): Boolean {
        // The result byte is characters 8–9, where 01 means success. On failure the toast shows
        // characters 8–11, the progress dialog and pending retry are cancelled, the step goes
        // idle, BMSUpFail opens and a failed result is reported.
        val isSuccess = data.substring(8, 10).toInt(16) == 1
        if (!isSuccess) {
            showToast("error,code：" + data.substring(8, 12))
            if (getLoadingDialog().isShowing) {
                getLoadingDialog().dismiss()
                getMHandler().removeCallbacks(OTARetryRunnable)
            }
            sendDataType = SEND_TYPE_DEFAULT
            if (!BMSUpFail.isShowing) BMSUpFail.show()
            BMSOTAResult(false)
        }
        return isSuccess
    }
    fun sendSaveThing() {
        // Posts the basic device record. It returns while sended is true, when the device has no
        // state entry, or when its SN code fails Utils.SNCodeCheck. The numeric type is 2 for one
        // fixed product key and 1 for all others. A failure only shows a toast, so the next frame
        // tries again.
        if (sended) {
            return
        }
        if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId] == null) {
            return
        }
        if (!Utils.SNCodeCheck(
                DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode
            )
        ) {
            return
        }

        // product a1tL1peZPEG is reported as type 2, all others as type 1
        var sl = 1
        if (HomeFragment.getInstance().nowCkDeviceInfoBean!!.productKey.equals(
                "a1tL1peZPEG", ignoreCase = true)
        ) {
            sl = 2
        }

        HttpHelper.getInstance().SaveThing(
            DemoApplication.getInstance().language, HomeFragment.getInstance().nowCkDeviceInfoBean!!.nickName,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode, "",
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.strVersionByApplication,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.strVersionByMCU,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.strVersionByMachine,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.strProductionTime,
            "", sl,
            object : HttpHelper.HttpCallBack {
                override fun onSuccess(iCode: Int, strResultInfo: Any) {
                    Log.e("TAG", "onSuccess: 主动上报基本信息成功")
                    sended = true
                }

                override fun onError(iCode: Int, strErrorInfo: String) {
                    showToast(strErrorInfo)
                }
            })
    }
    fun sendSaveThingInfo() {
        if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId] == null) {
            return
        }
        if (!Utils.SNCodeCheck(
                DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode
            )
        ) {
            return
        }
        val nowTime = System.currentTimeMillis()
        // Allows at most one post per three minutes (180000 ms). timeStamp is updated before the
        // request, so a failed post also waits the full interval before the next try.
        if ((nowTime - timeStamp) < 3 * 60 * 1000) {
            return
        }
        timeStamp = nowTime

        HttpHelper.getInstance().SaveThingInfo(
            DemoApplication.getInstance().language,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId],
            object : HttpHelper.HttpCallBack {
                override fun onSuccess(iCode: Int, strResultInfo: Any) {
                    sended = true
                }

                override fun onError(iCode: Int, strErrorInfo: String) {
                    showToast(strErrorInfo)
                }
            })
    }

    fun sendEmailWindow() {
        // A new dialog is built on every call, and the entered address is passed to sendXlsxFile.
        sendEmailWindowHint =
            SendEmailWindowHint(this, R.style.dialog_style, getString(R.string.fason_youxiang),
                object : SendEmailWindowHint.PeriodListener {
                    override fun refreshListener(period: String) {
                        sendXlsxFile(period)
                    }
                })
        if (sendEmailWindowHint!!.isShowing) {
            return
        }
        sendEmailWindowHint!!.show()
    }

/**
 * Exports the selected device's live data as a one-row xlsx sheet in the cache directory and
 * emails it as an attachment.
 */
    //发送xlsx文件
    fun sendXlsxFile(mail:String){


        val formatter = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss")
        val tiemStr: String = formatter.format(Date(System.currentTimeMillis()))
        val dir = cacheDir.path
        val fileDir = File(dir)
        if (!fileDir.exists()) fileDir.mkdirs()

        // firstRow holds 24 headers. getDataList must return its 24 values in the same order,
        // because the data row is matched to the headers by position.
        val testxlsxName =  "/"+getString(R.string.shebei_shuju_jilu)+".xlsx"
        val firstRow = arrayOf<String>("DeviceName",getString(R.string.zong_ya),
            getString(R.string.dianliu_shuju), "SOC", getString(R.string.zuigao_danti_dianya), getString(R.string.zuidi_danti_dianya),
            getString(R.string.zuigao_danti_wendu),getString(R.string.zuidi_danti_wendu)  ,getString(R.string.chongfang_dian_zhuangtai),getString(R.string.eding_ronglian),getString(R.string.dianchi_shengyu_ronglian)
            ,getString(R.string.dianchi_shulian),getString(R.string.dianchi_wendu_chuangan_qi_shulian),getString(R.string.dianchi_shiyon_xunhuan),getString(R.string.junhen_zhuangtai),
            getString(R.string.chondian_mos_zhuangtai),getString(R.string.fangdian_mos_zhuangtai),getString(R.string.ya_cha2),getString(R.string.gong_lv2),getString(R.string.shengyu_licheng),getString(R.string.junhen_dianliu),
            getString(R.string.dangti_dianchi_dianya),getString(R.string.dangti_dianchi_wendu), getString(R.string.guzhang_xinxi2)

        )

        ExcelUtil.initExcel(dir+testxlsxName, null, null,getString(R.string.shishi_shuju_xiangqing), firstRow, true)

        val smsList= getDataList()

        ExcelUtil.writeObjListToExcel2(smsList, dir+testxlsxName, this, 0)
        val xlsxFile = File(dir+"/"+testxlsxName)

        // The attachment is named after testxlsxName without its leading slash.
        HttpHelper.getInstance().sendEmailFile(
            DemoApplication.getInstance().language, this@WIFILiveDataActivity,
            DemoApplication.getInstance().getString(R.string.shebei_shuju),
            DemoApplication.getInstance().getString(R.string.shebei_shuju_chakan_fujian),
            mail, mail,testxlsxName.substring(1), xlsxFile

        )

    }

    //表格内容的数据
    private fun getDataList(): List<String> {
        // Returns the 24 export cells in header order, using the same scaling as updateUIByData. A
        // missing state entry makes the !! throw NullPointerException.
        val arrayList = ArrayList<String>()
        val info =  DataAnalysisHelper.deviceStateMap.get(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId)!!


        var shebeimingcheng=  HomeFragment.getInstance().nowCkDeviceInfoBean!!.nickName
        arrayList.add(shebeimingcheng)

        // 总压
        arrayList.add(
            String.format(
                Locale.ENGLISH,
                "%.1f",
                (((info.contentByteArrayByReadRun[40]?.toDouble()?.times(0.1)))) as Double
            ) + "V"
        )
        // 电流

        var dianliubiaodingabiaozhun= (info.contentByteArrayByReadRun[41]?.minus(30000)?.times(0.1)) as Double
        //根据电池类型（按两个设定电压区分）对电流进行补偿
        val strQiDingYaS= String.format(
            Locale.ENGLISH,
            "%.2f",
            (( info.contentByteArrayByReadSet[12]!!.toFloat() * 1).toFloat() * 0.001f) as Float
        ) as String
        val strGuDingYaS= String.format(
            Locale.ENGLISH,
            "%.2f",
            (( info.contentByteArrayByReadSet[14]!!.toFloat() * 1).toFloat() * 0.001f) as Float
        ) as String
        if (strQiDingYaS=="3.71"&&strGuDingYaS=="2.71")
        {
            dianliubiaodingabiaozhun*=3.472
        }else if (strQiDingYaS=="3.72"&&strGuDingYaS=="2.72"){
            dianliubiaodingabiaozhun*=3.37
        }

        arrayList.add(
            String.format(Locale.ENGLISH, "%.1f", (dianliubiaodingabiaozhun) as Double) + "A"

        )
        // 计算出soc



        arrayList.add(
            MiscUtil.getSOCData((( info.contentByteArrayByReadRun[42]!!.toFloat() * 1).toFloat() * 0.1f) as Float) + "%"
        )
        // 单体最高电压
        arrayList.add(
            String.format(Locale.ENGLISH, "%.3f",((info.contentByteArrayByReadRun[43]?.toInt())?.div(1000.0f)) as Float) + "V"
        )
        // 单体最低电压
        arrayList.add(
            String.format(Locale.ENGLISH, "%.3f", (( info.contentByteArrayByReadRun[44]?.toInt())?.div(1000.0f)) as Float) + "V"
        )

        // 单体最高温度
        arrayList.add(info.contentByteArrayByReadRun[45]!!.toInt().minus(40).toString() + "℃")
        // 单体最低温度
        arrayList.add(info.contentByteArrayByReadRun[46]!!.toInt().minus(40).toString() + "℃")
        // 充放电状态
        var strChongFangDianZhuangTai=""
        // Temperatures in registers 45 and 46 carry a +40 offset, so 65 exports as 25℃. In
        // register 47, the values 0, 1 and 2 name the charge state, and null or any other value
        // exports an empty cell.
        val state: Int? =  info.contentByteArrayByReadRun[47] as Int?
        if (state == null) {
        } else {
            when (state) {
                0 -> {
                    strChongFangDianZhuangTai=getString(R.string.jingzhi)
                }
                1 -> {
                    strChongFangDianZhuangTai=getString(R.string.chongdian)
                }
                2 -> {
                    strChongFangDianZhuangTai=getString(R.string.fangdian)
                }
            }
        }
        arrayList.add(strChongFangDianZhuangTai)

        // 标定容量

        if (((  info.contentByteArrayByReadSet[0]as Int )?.toFloat() ?: 0f) /10.0f==65535.0f )
        {
            // Rated capacity is set register 0 in 0.1 Ah units, so 1000 exports as "100.0AH". A
            // raw 655350, which divides to 65535.0, exports as "--".
            arrayList.add("--")
        }else
        {
            arrayList.add(
                String.format(Locale.ENGLISH, "%.1f",(((  info.contentByteArrayByReadSet[0]as Int )?.toFloat() ?: 0f) /10.0f ) as Float) + "AH"
            )
        }


        // 剩余容量


        arrayList.add(
            String.format(Locale.ENGLISH, "%.1f",(((info.contentByteArrayByReadRun[48] as Int)?.toFloat()?.times(0.1)  ) as Double)) + "AH"
        )

        // 电池数量

         arrayList.add("" +  (info.contentByteArrayByReadRun[49] as Int).toString())

        // 温度传感器数量，最多8个
        var shuliang=(info.contentByteArrayByReadRun[50] as Int)
        // The sensor count is capped at 8, as on screen. The capped value also bounds the
        // temperature loop below, so batteryTemperArray is read for at most 8 entries.
        if (shuliang>8)
        {
            shuliang=8
        }


        arrayList.add("" +shuliang)
        // 循环次数

        arrayList.add(  "" + (info.contentByteArrayByReadRun[51] as Int).toString())


        var strChongDianMOS=""
        // By position, these three cells fall under the balance, charge-MOS and discharge-MOS
        // headers and take registers 52, 53 and 54, the registers the live screen uses for those
        // switches. 0 and 1 give the off and on texts, and anything else gives an empty cell.
        when ( info.contentByteArrayByReadRun[52] as Int?) {
            0 -> {
                strChongDianMOS=getString(R.string.guangbi)
            }
            1 -> {
                strChongDianMOS=getString(R.string.kaiqi)
            }

        }
        arrayList.add(strChongDianMOS)
        var fangdianMOS=""
        when ( info.contentByteArrayByReadRun[53] as Int?) {
            0 -> {
                fangdianMOS=getString(R.string.guangbi)
            }
            1 -> {
                fangdianMOS=getString(R.string.kaiqi)
            }

        }
        arrayList.add(fangdianMOS)


        var  strJunHeng=""
        when ( info.contentByteArrayByReadRun[54] as  Int?) {
            0 -> {
                strJunHeng=getString(R.string.guangbi)
            }
            1 -> {
                strJunHeng=getString(R.string.kaiqi)
            }

        }
        arrayList.add( strJunHeng )

        // 压差


        arrayList.add(
            String.format(Locale.ENGLISH, "%.3f", ((  info.contentByteArrayByReadRun[56]as Int?)?.div(1000.0f))as Float) + "V"

        )

        // 功率
        arrayList.add(
            String.format(Locale.ENGLISH, "%.3f", (((  info.contentByteArrayByReadRun[57]as Int?)?.div(1000.0f))as Float)) + "KW"
        )
        // 里程
        if (!info.strLiChengHex.equals("", true))
        {
            // Mileage is a hex string in 0.1 km units, so "03E8" is 1000 and exports as
            // "100.000KM". The balance current cell is filled only together with mileage; without
            // mileage, both cells get "0".
            arrayList.add(
                String.format(
                    Locale.ENGLISH,
                    "%.3f",(((info.strLiChengHex.toInt(16)?.div(10.0f))as Float))
                   ) + "KM"
            )

            arrayList.add("" +info.fJunHengDianLiu.toString()+"A")
        }else
        {
            arrayList.add("0")
            arrayList.add("0")
        }

        // 几串数据


        var strBatteryV=""
        var i = 0
        // One value per cell, from register 49, with "0.00V" where batteryVArray is shorter.
        // Joining with " , " and cutting the last two characters leaves one trailing space:
        // "3.301V , 3.299V , " becomes "3.301V , 3.299V ".
        while (i < (info.contentByteArrayByReadRun[49]as Int?)!!) {
            if (info.getBatteryVArray().size > i) {
                strBatteryV += info.getBatteryVArray().get(i).toString() + " , "
            } else {
                strBatteryV += "0.00" + "V , " // 如果没有第i条数据，就添加0
            }

            i++
        }
        if (strBatteryV.length > 2) {

            strBatteryV=strBatteryV.substring(0,strBatteryV.length-2 )
            arrayList.add(strBatteryV)

        }else
        {

            arrayList.add("")
        }

        var strBatteryTemp=""
        var i2 = 0
        while (i2 < shuliang) {

            strBatteryTemp += info.batteryTemperArray.get(i2).toString() + " , "

            i2++
        }


        if (strBatteryTemp.length > 2) {
            strBatteryTemp=strBatteryTemp.substring(0,strBatteryTemp.length-2 )
            arrayList.add( strBatteryTemp)

        }else
        {
            arrayList.add("")
        }

        // 故障信息2
        var str=""
        val size: Int =alarmInfoList.size
        var i3 = 0
        while (i3 < size) {
            str+= alarmInfoList.get(i3).toString()+" , "
            i3++
        }
        // Alarms from the latest updateUIByData, joined the same way; an empty list gives an empty
        // cell.
        if (str.length > 2) {
            str=str.substring(0,str.length-2 )
            arrayList.add(str)

        }else
        {
            arrayList.add("")
        }



        return arrayList
    }

    /**
     * Opens the chemistry dialog preselected with the current type's label, or empty text for an
     * unknown value. It stores a marker under iotId + "//type" right after showing the dialog, so
     * updateUIByData does not open it again for this device even if the user leaves without
     * choosing.
     */
    private fun showchangdianchitype() {
        // The current battery type is held in set register 9
        val info = DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]
        val batteryType = info!!.contentByteArrayByReadSet[9] as Int?
        val type = when (batteryType) {
            0 -> getResources().getString(R.string.linsuan_tieli)
            1 -> getResources().getString(R.string.san_yuan_li)
            2 -> getResources().getString(R.string.tai_suanli)
            else -> ""
        }
        // Choosing writes 26 four-hex-digit fields, 104 characters, starting at register 138. The
        // order is set register 10, then four per-cell thresholds in millivolts, then the same
        // four values multiplied by the cell count and by 10, then set registers 19 to 34 copied
        // unchanged, then 3000: 1 + 4 + 4 + 16 + 1 = 26 fields.
        changedianchiTypeDailog = ChangedianchiTypeDailog(
            this,
            type,
            object : ChangedianchiTypeDailog.PeriodListener {
                // Writes the 26-register battery parameter block matching the selected type
                override fun refreshListener(strState: String) {

                    // The branch follows the chemistry chosen in the dialog.
                    if (strState == getResources().getString(R.string.linsuan_tieli)) {
                        // This branch uses per-cell values 3.55, 3.60, 2.65 and 2.60, and it runs
                        // for any cell count. Run register 49 supplies the count: with 16 cells
                        // the first pack field is 3.55 × 16 × 10 = 568, written "0238".
                        val compensation =
                            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49] as Int
                        val deviceStateMap =
                            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!

                        // Each field is printed with %04X and must stay at or below 0xFFFF; a
                        // larger value prints more than four digits and shifts every later field
                        // in the block.
                        val jiaoyanhou = String.format(
                            Locale.ENGLISH,
                            "%04X",
                            deviceStateMap.contentByteArrayByReadSet[10]
                        )
                        val diansuo =
                            String.format(
                                Locale.ENGLISH, "%04X", (3.550 * 1000).toInt()
                            )
                        val diansuobuchang =
                            String.format(
                                Locale.ENGLISH, "%04X", (3.600 * 1000).toInt()
                            )
                        val floatbi =
                            String.format(
                                Locale.ENGLISH, "%04X", (2.650 * 1000).toInt()
                            )
                        val jiesuo =
                            String.format(
                                Locale.ENGLISH, "%04X", (2.600 * 1000).toInt()
                            )
                        val zhengfaxianseng = String.format(
                            Locale.ENGLISH,
                            "%04X",
                            (3.55 * compensation * 10).roundToInt()
                        )
                        val zhuangfaxianseng = String.format(
                            Locale.ENGLISH,
                            "%04X",
                            (3.6 * compensation * 10).roundToInt()
                        )
                        val zhengfajinsheng =
                            String.format(
                                Locale.ENGLISH, "%04X", (2.65 * compensation * 10).roundToInt()
                            )
                        val fudianjinsheng =
                            String.format(
                                Locale.ENGLISH, "%04X", (compensation * 2.6 * 10).roundToInt()
                            )
                        val jieDianya =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[19]
                            )
                        val float1 =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[20]
                            )
                        val mfuss1 =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[21]
                            )
                        val jiaoAnDianya =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[22]
                            )
                        val jiaoAnLeiJi =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[23]
                            )
                        val shanYinLeiji =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[24]
                            )
                        val dianchixinhaocanshu =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[25]
                            )
                        val dianchichushihua =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[26]
                            )
                        val initSOC =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[27]
                            )
                        val shuxingID =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[28]
                            )
                        val bubuChaifenjianyanbi =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[29]
                            )
                        val bubuShutdianchi =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[30]
                            )
                        val bubuShudianchi =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[31]
                            )
                        val bubuShuFushu =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[32]
                            )
                        val bubuyuDianShuo =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[33]
                            )
                        val CurrentError =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[34]
                            )
                        val DianchiPowerP =
                            String.format(
                                Locale.ENGLISH, "%04X", (3.000 * 1000).toInt()
                            )
                        val data =
                            jiaoyanhou + diansuo + diansuobuchang + floatbi + jiesuo + zhengfaxianseng + zhuangfaxianseng + zhengfajinsheng + fudianjinsheng + jieDianya + float1 + mfuss1 + jiaoAnDianya + jiaoAnLeiJi + shanYinLeiji + dianchixinhaocanshu + dianchichushihua + initSOC + shuxingID + bubuChaifenjianyanbi + bubuShutdianchi + bubuShudianchi + bubuShuFushu + bubuyuDianShuo + CurrentError + DianchiPowerP

                        DemoApplication.getInstance().StartSendDataByIotIdTimeOut(HomeFragment.instance.nowCkDeviceInfoBean!!.iotId, CreateCtrDataHelper.getWriteDataByLocNumber(
                            138,
                            data,
                            26
                        ))
                    } else if (strState == getResources().getString(R.string.san_yuan_li)) {
                        val compensation =
                            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49] as Int
                        // Written only for 20 cells or fewer; with more, choosing this type sends
                        // nothing. Per-cell values are 4.10, 4.20, 2.85 and 2.82, so 13 cells give
                        // 4.10 × 13 × 10 = 533, written "0215".
                        if (compensation <= 20) {
                            val deviceStateMap =
                                DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!

                            val jiaoyanhou = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[10]
                            )
                            val diansuo =
                                String.format(
                                    Locale.ENGLISH, "%04X", (4.100 * 1000).toInt()
                                )
                            val diansuobuchang =
                                String.format(
                                    Locale.ENGLISH, "%04X", (4.200 * 1000).toInt()
                                )
                            val floatbi =
                                String.format(
                                    Locale.ENGLISH, "%04X", (2.850 * 1000).toInt()
                                )
                            val jiesuo =
                                String.format(
                                    Locale.ENGLISH, "%04X", (2.820 * 1000).toInt()
                                )
                            var zhengfaxianseng = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                (4.10 * compensation * 10).roundToInt()
                            )
                            var zhuangfaxianseng = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                (4.20 * compensation * 10).roundToInt()
                            )
                            var zhengfajinsheng =
                                String.format(
                                    Locale.ENGLISH, "%04X", (2.85 * compensation * 10).roundToInt()
                                )
                            var fudianjinsheng =
                                String.format(
                                    Locale.ENGLISH, "%04X", (compensation * 2.820 * 10).roundToInt()
                                )
                            val jieDianya =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[19]
                                )
                            val float1 =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[20]
                                )
                            val mfuss1 =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[21]
                                )
                            val jiaoAnDianya =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[22]
                                )
                            val jiaoAnLeiJi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[23]
                                )
                            val shanYinLeiji =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[24]
                                )
                            val dianchixinhaocanshu =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[25]
                                )
                            val dianchichushihua =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[26]
                                )
                            val initSOC =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[27]
                                )
                            val shuxingID =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[28]
                                )
                            val bubuChaifenjianyanbi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[29]
                                )
                            val bubuShutdianchi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[30]
                                )
                            val bubuShudianchi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[31]
                                )
                            val bubuShuFushu =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[32]
                                )
                            val bubuyuDianShuo =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[33]
                                )
                            val CurrentError =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[34]
                                )
                            val DianchiPowerP =
                                String.format(
                                    Locale.ENGLISH, "%04X", (3.000 * 1000).toInt()
                                )
                            // Same 26-field order as the first branch, assembled with a
                            // StringBuilder.
                            var data = StringBuilder()
                            data.append(jiaoyanhou)
                            data.append(diansuo)
                            data.append(diansuobuchang)
                            data.append(floatbi)
                            data.append(jiesuo)
                            data.append(zhengfaxianseng)
                            data.append(zhuangfaxianseng)
                            data.append(zhengfajinsheng)
                            data.append(fudianjinsheng)
                            data.append(jieDianya)
                            data.append(float1)
                            data.append(mfuss1)
                            data.append(jiaoAnDianya)
                            data.append(jiaoAnLeiJi)
                            data.append(shanYinLeiji)
                            data.append(dianchixinhaocanshu)
                            data.append(dianchichushihua)
                            data.append(initSOC)
                            data.append(shuxingID)
                            data.append(bubuChaifenjianyanbi)
                            data.append(bubuShutdianchi)
                            data.append(bubuShudianchi)
                            data.append(bubuShuFushu)
                            data.append(bubuyuDianShuo)
                            data.append(CurrentError)
                            data.append(DianchiPowerP)
                            DemoApplication.getInstance().StartSendDataByIotIdTimeOut(HomeFragment.instance.nowCkDeviceInfoBean!!.iotId, CreateCtrDataHelper.getWriteDataByLocNumber(
                                138,
                                data.toString(),
                                26
                            ))
                        }
                    } else if (strState == getResources().getString(R.string.tai_suanli)) {
                        val compensation =
                            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49] as Int
                        // Written only for 6 cells or more. This branch orders its millivolt
                        // fields differently (2650, 2700, 1850, 1800) ahead of the pack fields; 10
                        // cells give 2.65 × 10 × 10 = 265, written "0109".
                        if (compensation >= 6) {
                            val deviceStateMap =
                                DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!

                            val jiaoyanhou = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[10]
                            )
                            val float =
                                String.format(
                                    Locale.ENGLISH, "%04X", (2.65 * 1000).toInt()
                                )
                            val mfuss =
                                String.format(Locale.ENGLISH, "%04X", (2.700 * 1000).toInt())
                            val diansuo =
                                String.format(
                                    Locale.ENGLISH, "%04X", (1.850 * 1000).toInt()
                                )
                            val diansuobuchang =
                                String.format(
                                    Locale.ENGLISH, "%04X", (1.800 * 1000).toInt()
                                )
                            var zhengfaxianseng = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                (2.65 * compensation * 10).roundToInt()
                            )
                            var zhuangfaxianseng = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                (2.70 * compensation * 10).roundToInt()
                            )
                            var zhengfajinsheng =
                                String.format(
                                    Locale.ENGLISH, "%04X", (1.85 * compensation * 10).roundToInt()
                                )
                            var fudianjinsheng =
                                String.format(
                                    Locale.ENGLISH, "%04X", (compensation * 1.800 * 10).roundToInt()
                                )
                            val jieDianya =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[19]
                                )
                            val float1 =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[20]
                                )
                            val mfuss1 =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[21]
                                )
                            val jiaoAnDianya =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[22]
                                )
                            val jiaoAnLeiJi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[23]
                                )
                            val shanYinLeiji =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[24]
                                )
                            val dianchixinhaocanshu =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[25]
                                )
                            val dianchichushihua =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[26]
                                )
                            val initSOC =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[27]
                                )
                            val shuxingID =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[28]
                                )
                            val bubuChaifenjianyanbi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[29]
                                )
                            val bubuShutdianchi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[30]
                                )
                            val bubuShudianchi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[31]
                                )
                            val bubuShuFushu =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[32]
                                )
                            val bubuyuDianShuo =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[33]
                                )
                            val CurrentError =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[34]
                                )
                            val DianchiPowerP =
                                String.format(
                                    Locale.ENGLISH, "%04X", (3.000 * 1000).toInt()
                                )
                            var data = StringBuilder()
                            data.append(jiaoyanhou)
                            data.append(float)
                            data.append(mfuss)
                            data.append(diansuo)
                            data.append(diansuobuchang)
                            data.append(zhengfaxianseng)
                            data.append(zhuangfaxianseng)
                            data.append(zhengfajinsheng)
                            data.append(fudianjinsheng)
                            data.append(jieDianya)
                            data.append(float1)
                            data.append(mfuss1)
                            data.append(jiaoAnDianya)
                            data.append(jiaoAnLeiJi)
                            data.append(shanYinLeiji)
                            data.append(dianchixinhaocanshu)
                            data.append(dianchichushihua)
                            data.append(initSOC)
                            data.append(shuxingID)
                            data.append(bubuChaifenjianyanbi)
                            data.append(bubuShutdianchi)
                            data.append(bubuShudianchi)
                            data.append(bubuShuFushu)
                            data.append(bubuyuDianShuo)
                            data.append(CurrentError)
                            data.append(DianchiPowerP)
                            DemoApplication.getInstance().StartSendDataByIotIdTimeOut(HomeFragment.instance.nowCkDeviceInfoBean!!.iotId, CreateCtrDataHelper.getWriteDataByLocNumber(
                                138,
                                data.toString(),
                                26
                            ))
                        }
                    }
                }

                override fun backListener() {
                    // Backing out of the dialog posts a DianchileixingEvent with an empty text to
                    // EventBus subscribers.
                    EventBus.getDefault().post(DianchileixingEvent(""))
                }
            })
        // ColorDrawable(0) is fully transparent, so only the dialog's own layout is visible.
        changedianchiTypeDailog.getWindow()!!.setBackgroundDrawable(ColorDrawable(0))
        changedianchiTypeDailog.show()
        DemoApplication.getInstance().saveValueBySharedPreferences(
            HomeFragment.instance.nowCkDeviceInfoBean!!.iotId + "//type",
            "type"
        )

    }

    override fun onDestroy() {
        // Releases what onCreate and the upgrade flows set up: the receiver, the history, retry
        // and check tasks, the countdown dialog, the WIFI upgrade timer and the EventBus
        // subscription. It also blanks the selected device's stored SN code when that code has
        // more than one character.
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        mHandler.removeCallbacks(historyTimeOut)
        mHandler.removeCallbacks(OTARetryRunnable)
        mHandler.removeCallbacks(checkOTAStateRunnable)
        areaCountDownWindow.dismiss()
        if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId] != null) {
            if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.getSNCode().length > 1) {
                DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.setSNCode("")
            }
        }
        startOTATimeOut(false)
        EventBus.getDefault().unregister(this)
    }

    fun getSecurityCode2() {
        // Security-code dialog of the WIFI upgrade path; unlike getSecurityCode, it does not keep
        // the code in safetyCode.
        areaSecurityCodeWindow2 = AreaSecurityCodeWindow(this.mContext, R.style.dialog_style,
            object : AreaSecurityCodeWindow.PeriodListener {
                override fun refreshListener(code: String) {
                    getFirmwareInfo2(code)
                }

                override fun cancelListener() {

                }
            }, getString(R.string.shuru_anquan_gujian))
        if (!areaSecurityCodeWindow2.isShowing) {
            areaSecurityCodeWindow2.show()
        }
    }

    private fun getFirmwareInfo2(strCode: String) {
        // Shows the loading dialog and queries firmware by code; FirmwareInfoCallback receives the
        // result together with a reference to this screen.
        loading!!.show()
        HttpHelperByUser.getInstance()
            .getFirmwareInfoByValue(
                DemoApplication.getInstance().language,
                this,
                strCode,
                "",
                "",
                FirmwareInfoCallback(this)
            )
    }

    internal fun sureUpgradeByNow(versions: String, size: String, dataBean: ResultFirmwareInfo.DataBean) {
        areaWIFIFirmwareWindow = AreaWIFIFirmwareWindow(this.mContext, R.style.dialog_style, versions, size,
            object : AreaWIFIFirmwareWindow.PeriodListener {
                // Confirming acquires the main screen's wakeLock, stops its periodic send timer,
                // arms the three-minute timeout and passes dataBean to
                // DemoApplication.RequestSyncDataByIotId. The !! on wakeLock throws if the main
                // screen has none.
                override fun refreshListener() {
                    WIFIMainControlActivity.getInstance().wakeLock!!.acquire()
                    WIFIMainControlActivity.getInstance().startSendTimer(false)
                    startOTATimeOut(true)
                    DemoApplication.getInstance().RequestSyncDataByIotId(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId, dataBean)
                    showToast("指令已发出")
                }

                override fun cancelListener() {

                }
            })
        areaWIFIFirmwareWindow.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(wifiMessageInfo: WIFIMessageInfo) {
        // Delivered on the main thread, and messages for other devices are ignored. Code 62976
        // with parameter 1 shows the upgrade message, and with 3 or 4 raises the
        // unfinished-upgrade hint. Code 65522 carries an OTAReportInfo progress report. Other
        // codes and parameters do nothing.
        if (wifiMessageInfo.strIotID != HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId) {
            return
        }
        when (wifiMessageInfo.iCode) {
            62976 -> {
                if (wifiMessageInfo.iParam == 1) {
                    loading!!.showAndMsg("升级中!")
                } else if (wifiMessageInfo.iParam == 3 || wifiMessageInfo.iParam == 4) {
                    if (!checkBMSOTAWindowHint.isShowing) {
                        checkBMSOTAWindowHint.show()
                    }
                }
            }
            65522 -> {
                val otaReportInfo = wifiMessageInfo.objects as OTAReportInfo
                updateGradeState(otaReportInfo)
            }
        }
    }

    private fun startOTATimeOut(isStart: Boolean) {
        // Cancelling first means at most one timeout is pending. Each progress report restarts it,
        // so StartOTATimeOutTask runs only after 180000 ms with no new report, on the Timer's own
        // thread rather than the main thread.
        otaTimer.cancel()
        if (isStart) {
            otaTimer = Timer()
            otaTimer.schedule(StartOTATimeOutTask(this), lTimeOut)
        }
    }

    // 0: preparing, 1: in progress, 2: succeeded, 3: upgrade failed, 4: download failed
    internal fun updateGradeState(otaReportInfo: OTAReportInfo) {
        // States 0 and 1 restart the timeout and update the loading text. States 2, 3 and 4 stop
        // it, close the dialog, show the outcome in a toast and restart the main screen's periodic
        // send timer that sureUpgradeByNow stopped. Any other state is ignored.
        when (otaReportInfo.upgrade_state) {
            0 -> {
                startOTATimeOut(true)
                loading!!.showAndMsg("准备升级...")
            }
            1 -> {
                startOTATimeOut(true)
                loading!!.showAndMsg("升级中：" + otaReportInfo.step + "%")
            }
            2 -> {
                startOTATimeOut(false)
                if (loading!!.isShowing) {
                    loading!!.dismiss()
                }
                showToast("恭喜你，升级成功！")
                WIFIMainControlActivity.getInstance().startSendTimer(true)
            }
            4 -> {
                startOTATimeOut(false)
                if (loading!!.isShowing) {
                    loading!!.dismiss()
                }
                showToast("下载失败！" +otaReportInfo.desc)
                WIFIMainControlActivity.getInstance().startSendTimer(true)
            }
            3 -> {
                startOTATimeOut(false)
                if (loading!!.isShowing) {
                    loading!!.dismiss()
                }
                showToast("升级失败！" +otaReportInfo.desc)
                WIFIMainControlActivity.getInstance().startSendTimer(true)
            }
        }
    }

    /**
     * Confirming the firmware window downloads the file; the result goes to downloadFileCallback.
     */
    fun showFirmwareInfoListener(): AreaDownloadFirmwareWindow.PeriodListener {
        return object : AreaDownloadFirmwareWindow.PeriodListener {
            /**
             * The isShowing check keeps a second tap from starting another download while the
             * first one's dialog is up.
             */
            override fun confirmListener() {
                if (!loadingDialog.isShowing) {
                    loadingDialog.show()
                    downloadFile()
                }
            }

            override fun cancelListener() {
            }
        }
    }

    /**
     * A downloaded file starts the upgrade with the boot request; a failed one is shown and
     * reported as a failed upgrade.
     */
    fun downloadFileCallback(): HttpHelper.HttpCallBack {
        return object : HttpHelper.HttpCallBack {
            /**
             * The callbacks switch to the UI thread because they touch dialogs and mHandler. After
             * one second the boot request goes out; its reply selects the device type and runs
             * fileSplit on the downloaded file.
             */
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                runOnUiThread {
                    if (loadingDialog.isShowing) loadingDialog.dismiss()
                    mHandler.removeCallbacks(checkOTAStateRunnable)
                    sendDataType = SEND_TYPE_BOOT_REQUEST
                    retrySum = 0
                    mHandler.removeCallbacks(OTARetryRunnable)
                    mHandler.postDelayed(OTARetryRunnable, 1000)
                }
            }

            /**
             * A failed download reports a failed upgrade to the server, using the identifier rule
             * in BMSOTAResult.
             */
            override fun onError(iCode: Int, strErrorInfo: String?) {
                runOnUiThread {
                    if (loadingDialog.isShowing) loadingDialog.dismiss()
                    showToast(getString(R.string.xiazai_shibai))
                    BMSOTAResult(false)
                }
            }
        }
    }

    /**
     * Only a failed report is shown.
     */
    fun bmsOtaResultCallback(): HttpHelper.HttpCallBack {
        return object : HttpHelper.HttpCallBack {
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
            }

            /**
             * The error text is shown as a toast on the UI thread.
             */
            override fun onError(iCode: Int, strErrorInfo: String?) {
                runOnUiThread { showToast(strErrorInfo) }
            }
        }
    }
}
