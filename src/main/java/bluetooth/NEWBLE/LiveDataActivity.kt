/*
 * Shows live readings of the pack selected in ConnectTypeActivity and runs two firmware-upgrade
 * exchanges with it over BLE. broadcastReceiver keeps only replies for the selected address,
 * redraws views from DataAnalysisHelper's per-address state and sends the next read, so run data,
 * version, extra cell voltages, password, production date, forced-start and SN replies form a
 * request chain. Handler runnables stagger and repeat commands. The S19 path moves sendDataType
 * from request through check, erase and data to finish as replies arrive. The bin path sends
 * 256-byte packets after a request, then a finish command, with resends and a timeout.
 */
package bluetooth.NEWBLE

import alterio.BaseActivity
import alterio.myView.ChangedianchiTypeDailog
import alterio.util.FileUtil
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import bluetooth.adapter.AlarmListAdapter
import bluetooth.adapter.DianChiNumberAdapter
import bluetooth.adapter.MyGridView
import bluetooth.adapter.TemperListAdapter
import bluetooth.circleprogress.CircleProgress
import bluetooth.circleprogress.DialProgress
import bluetooth.circleprogress.utils.ExcelUtil
import bluetooth.circleprogress.utils.MiscUtil
import bluetooth.data.BluetoothRegulate
import bluetooth.view.AlarmInfoView
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.AreaCountDownWindow
import bluetooth.view.AreaDownloadFirmwareWindow
import bluetooth.view.AreaSecurityCodeWindow
import bluetooth.view.SendEmailWindowHint
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.BaseVolume
import com.inuker.bluetooth.data.BaseVolume.Companion.bytesToHexString
import com.inuker.bluetooth.data.BaseVolume.Companion.getCRC
import com.inuker.bluetooth.data.BaseVolume.Companion.hexStringToBytes
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.data.MessageWrap
import com.inuker.bluetooth.library.search.SearchResult
import com.smart.datalibrary.data.DianchileixingEvent
import com.smart.datalibrary.data.http.HttpHelper
import com.smart.datalibrary.data.http.data.FirmwareInfoResult
import java.io.File
import java.io.FileReader
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Scanner
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import util.Utils

/**
 * Every read and write goes through the address of
 * ConnectTypeActivity.getInstance().nowSelectDevice. That address selects the link in
 * bleCombination and the entry in DataAnalysisHelper's state map. Most paths dereference that
 * entry with !!, so a broadcast or refresh that arrives before the entry exists throws a
 * NullPointerException instead of being skipped. sendSaveThing, sendSaveThingInfo,
 * getFirmwareInfo, BMSOTAResult and onDestroy are the places that test the entry for null first.
 */
class LiveDataActivity : BaseActivity() {
    /**
     * Failure dialog for the upgrade; its confirm callback finishes the activity. It is shown in
     * three cases: when analysisBMSOTAReply gets a status other than 1, when a data row is refused
     * a fourth time in a row, and when sendFileDataByDevType finds no split lines a second time.
     * Each caller checks isShowing first, so repeated failures do not stack dialogs.
     */
    lateinit var BMSUpFail: AreaAddWindowHint
    /**
     * Index into OTADataList of the S3 line being sent. fileSplit sets it to 0, and runUpdateStep
     * moves it on only after a data reply with status 1, so a refused row is sent again at the
     * same index. When it reaches OTADataList.size, the next step becomes finish. It also drives
     * the percentage shown in the OTA branch of the receiver, which is only shown from row 2 on.
     */
    var OTADataListRow = 0
    /**
     * Idle value of sendDataType. While sendDataType holds it, a check reply in runUpdateStep
     * shows the unfinished-upgrade hint instead of advancing. analysisBMSOTAReply and
     * sendFileDataByDevType put it back after a failure, and the finish step puts it back after
     * success.
     */
    var SEND_TYPE_DEFAULT = 0
    lateinit var alarmListAdapter: AlarmListAdapter
    /**
     * Built in onCreate before initUI and the receiver exist, because the forced-start branch and
     * onDestroy use it without a null check.
     */
    private lateinit var areaCountDownWindow: AreaCountDownWindow
    private var areaDownloadFirmwareWindow: AreaDownloadFirmwareWindow? = null
    /**
     * Built again by each getSecurityCode call. showFirmwareInfo dismisses it, so a firmware
     * result must follow a getSecurityCode call or the lateinit access throws.
     */
    lateinit var areaSecurityCodeWindow: AreaSecurityCodeWindow
    /**
     * Index into fileList of the bin packet last sent. sendOTAFileByBin sets it to the start
     * packet before it schedules its timer task with this activity. Each 0F02 reply whose first
     * byte is not 0x55 increments it and sends that packet. A 0F04 resend request restarts from
     * the packet number it carries.
     */
    var binFileSendNumber = 0
    /**
     * Read only as a guard in getEventMessage. A disconnect during OTA starts the reconnect only
     * while both this field and loadprogress are 0.
     */
    var bletag = 0
    lateinit var changedianchiTypeDailog: ChangedianchiTypeDailog
    /**
     * Copied from getSecurityCode's argument. It matters in binFileOTAResult when the stored
     * upgrading flag is "yes" and the state reply is not the 0x55 form. In that case true marks
     * shengjitag without showing the unfinished-upgrade hint, while false shows the hint.
     */
    var chaxuntag = false
    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint
    /**
     * When true, updateResult keeps the loading dialog open and skips its toast. Each 0F02 reply
     * and a successful 0F03 reply set it back to false, so a transfer that is progressing or has
     * finished reports normally.
     */
    var chonglianhouchaxun = false
    /**
     * Set only by a successful firmware query. downloadFile, fileSplit, analysisBinFile and
     * readySendFileList all read it, so running any of them before that query succeeds throws
     * UninitializedPropertyAccessException.
     */
    lateinit var firmwareInfoResult: FirmwareInfoResult
    lateinit var graidAdapter: DianChiNumberAdapter
    lateinit var graidTemperAdapter: TemperListAdapter
    /**
     * Step of checkDateManufactureAndSNCodeRunnable. Step 0 sends the production-date read, 1 the
     * balance-state read, and 2 the SN read before wrapping back to 0. It is not reset when the
     * chain is posted again, so a repost in the middle of the chain continues from the current
     * step.
     */
    var iSendNumber = 0
    /**
     * Ticks of runnableSendUpgradeOver, zeroed by informUpgradeOver and on timeout. The first run
     * makes it 1, and the run that makes it 61 gives up without sending. So at most 60 sends go
     * out, one every 4 seconds, about 240 seconds in all, unless a reply or a lost link stops the
     * loop earlier.
     */
    var iSendUpgradeOverCount = 0
    /**
     * When true, a 0F05 state reply cancels the state probe and the resend loop and then calls
     * analysisBinFile, which builds and starts sending the bin upgrade request.
     */
    var isBinFileUp = false
    var isCheckOTAOrder = 0
    /**
     * Paired with bletag in getEventMessage. A reconnect after a drop during OTA is attempted only
     * when both are 0.
     */
    var loadprogress = 0
    /**
     * sendFileDataByDevType sets this on the first attempt that finds OTADataList empty, and that
     * attempt restarts from the boot request. A second empty attempt while it is true shows the
     * failure dialog instead. Nothing in this class sets it back to false.
     */
    var retryResolutionFile = false //允许重新拆包
    /**
     * Retry counter for the S19 exchange. Each accepted OTA reply, each step in runUpdateStep and
     * fileSplit set it to 0 just before OTARetryRunnable is posted again, so the count starts over
     * for each new command.
     */
    var retrySum = 0
    private var sendEmailWindowHint: SendEmailWindowHint? = null
    /**
     * Guards the unfinished-upgrade hint in binFileOTAResult: once it is true, later state replies
     * neither show the hint again nor change the flag. Only the S19 finish step in runUpdateStep
     * sets it back to false.
     */
    var shengjitag = false
    /**
     * Seconds counted by startTimer's timer; the tick that reaches 30 cancels that timer.
     */
    var tag = 0
    lateinit var timer: Timer
    /**
     * Read from the "tag" extra in onCreate and set to false once the battery-type dialog has been
     * shown.
     */
    var typetag = false
    /**
     * Counts consecutive data replies with a status other than 1. The first three are each
     * answered by resending the same row, so the count goes 1, 2, 3. The fourth bad reply in a row
     * finds the count above 2 and shows BMSUpFail. A good reply puts the count back to 0.
     */
    var yiChang = 0
    /**
     * Cell-voltage list handed to graidAdapter. initUI fills it with 32 placeholders "0", "10", …
     * "310", which stay until updateUIByData gives the adapter a list of real values.
     */
    var dcList = ArrayList<String>()
    /**
     * Eight placeholders "0" to "70" for the temperature grid. updateUIByData later gives the
     * adapter a new list and leaves this one unchanged.
     */
    var temperList = ArrayList<String>()
    /**
     * Alarm texts, rebuilt on every run-info refresh. The history reply passes this list to
     * HistoryActivity, and the e-mail export joins it into the fault column, so both show the
     * alarms of the last refresh.
     */
    var alarmInfoList = ArrayList<String>()
    /**
     * True until the first BROADCAST_READ_FORCESTART reply arrives. The production-date branch
     * sends the D7 read only while this is true, so the forced-start and heating reads run once
     * per activity even if production-date replies keep arriving.
     */
    var checkD7D8 = true

    //接收蓝牙数据相关的广播
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Name-change and e-mail replies are handled first and for any address. Every later action
        // must carry a BLE_MAC equal to the selected device, and most data branches also need
        // MainControlActivity to report view 1. Each branch ends by sending the next read: run
        // info asks for (169, 32), version asks for the extra cell voltages or (201, 3), the extra
        // voltages ask for (201, 3), and the password reply restarts the date, balance and SN
        // chain.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action.equals("BROADCAST_SEND_CHANGE_NAME", ignoreCase = true)) {
                val mac = intent.getStringExtra("MAC")
                val state = intent.getBooleanExtra("STATE", false)
                // The title is refreshed only when the broadcast names the selected device and
                // STATE is true. A rename reported for another pack, or one with STATE false,
                // leaves the title unchanged.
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
                // The toast appears only while MainControlActivity reports its activity as shown.
                // A missing REPLY extra counts as success, because it defaults to true.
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

            // A missing BLE_MAC extra gives null here. The null-safe equals below returns false
            // when compared with a non-null address, so such broadcasts stop at this check along
            // with those for other packs.
            val bleMac = intent.getStringExtra("BLE_MAC")
            //只主要处理当前连的蓝牙
            if (!bleMac.equals(
                    ConnectTypeActivity.getInstance().nowSelectDevice.address,
                    true
                )
            ) {
                return
            }

            // Run-info branch. It blanks the battery-code and version labels, which then stay "--"
            // until the version branch fills them in again. It sends the (169, 32) read through
            // the stored link for the address; when no link is stored, the safe call skips the
            // send without any message.
            if (action.equals("BROADCAST_RECVPIPE_TYPE_RUNINFO", true)) {
                //运行参数
                if (MainControlActivity.getInstance() == null) {
                    return
                }
                if (MainControlActivity.getInstance().NowShowViewNumber != 1) {
                    return
                }

                // Once run data arrives, the OTA state probe posted in onCreate is cancelled, so
                // only data that came before the first run-info reply can trigger that probe's
                // work.
                mHandler.removeCallbacks(checkOTAStateRunnable)

                //运行参数，是刷新页面数据
                updateUIByData()

                //重置一些UI
                findViewById<TextView>(R.id.tvDianChiNumber).text =
                    getString(R.string.dianchi_bianma) + "--"
                findViewById<TextView>(R.id.tvAppVersion).text =
                    getString(R.string.ruanjian_banben) + "--"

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
                if (MainControlActivity.getInstance().NowShowViewNumber != 1) {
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
                // Run data holds up to 32 cell voltages. With more cells, the (71, 16) read is
                // sent, and the LAST_BATTERY_V branch below fills cells 32 and up before it sends
                // the (201, 3) read. With 32 cells or fewer, the (201, 3) read goes out at once.
                // Both routes therefore end with the same request.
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
                if (MainControlActivity.getInstance().NowShowViewNumber != 1) {
                    return
                }

                //获取电池的数量
                val dcNum = DataAnalysisHelper.getDeviceStateMap()
                    .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                    .contentByteArrayByReadRun[49].toInt()
                // Cells 32 and up are copied from lastBatteryVArray starting at its index 0: with
                // 40 cells, grid slots 32 to 39 get entries 0 to 7. The adapter's list must
                // already hold at least dcNum entries, or the indexed assignment throws.
                for (i in 32 until dcNum) {
                    graidAdapter.getmDataList()[i] = DataAnalysisHelper.getDeviceStateMap()
                        .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                        .lastBatteryVArray[i - 32]
                }
                graidAdapter.updateColorByMaxMin()


                val check: String = CreateCtrDataHelper.getReadDataByLocNumber(201, 3)
                val regulate =
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                regulate?.startSendData(check)
            } else if (action.equals("BROADCAST_RECVPIPE_TYPE_PWD", true)) {
                //看是否是处于配置页面
                if (MainControlActivity.getInstance() == null) {
                    return
                }
                if (MainControlActivity.getInstance().NowShowViewNumber != 1) {
                    return
                }

                // Developer mode shows every panel. Otherwise the panels stay hidden only when the
                // pack's control password differs from the literal compared here and
                // MainControlActivity has not recorded a checked password. Either condition alone
                // is enough to show them.
                if (MainControlActivity.getInstance().isDeveloperMode) {
                    showDataViewByCheck(true)
                } else {
                    if (!DataAnalysisHelper.getDeviceStateMap()
                            .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                            .strControlPwd.equals("123456") && !MainControlActivity.getInstance().isCheckedPwd
                    ) {
                        showDataViewByCheck(false)
                    } else {
                        showDataViewByCheck(true)
                    }
                }

                // Restarts the date, balance and SN chain 100 ms after the password reply.
                // Removing the runnable first leaves only one pending copy, so repeated password
                // replies cannot run two chains side by side.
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
                if (MainControlActivity.getInstance().NowShowViewNumber != 1) {
                    return
                }

                Log.e("LiveDataActivity", "收到设备生产日期的回复！")

                //看是否有存选项
                sendSaveThing()

                //强启开关和加热开关查询的
                if (checkD7D8) {
                    Log.e("LiveDataActivity", "强启开关和加热开关....")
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
                if (MainControlActivity.getInstance().NowShowViewNumber != 1) {
                    return
                }

                Log.e("LiveDataActivity", "收到设备SN码的回复！")
                // The SN row becomes visible only for a code longer than one character; a shorter
                // code leaves the row as it was. sendSaveThingInfo runs either way and does its
                // own SN and three-minute checks.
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
                    "BROADCAST_READ_FORCESTART",
                    true
                )
            ) {
                //看是否是处于配置页面
                if (MainControlActivity.getInstance() == null) {
                    return
                }
                if (MainControlActivity.getInstance().NowShowViewNumber != 1) {
                    return
                }

                //查询强启开关和加热开关后
                checkD7D8 = false

                // 检测是否在倒计时中 并且 可以选择正确剩余倒计时
                val leftTime = DataAnalysisHelper.getDeviceStateMap()
                    .get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
                    .forceStart
                // Values 1 to 180 open the countdown with that remaining time, but only if it is
                // not already open, so a later reply does not restart a running countdown. A value
                // of 0 or anything above 180 leaves the window as it is.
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


                // After the first forced-start reply, checkD7D8 is false and the D7 read is not
                // sent again. Every forced-start reply still sends the D8 read (216, 1).
                DataAnalysisHelper.setD7(false)
                //查询D8指令
                val check: String = CreateCtrDataHelper.getReadDataByLocNumber(216, 1)
                val regulate =
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                regulate?.startSendData(check)
            } else if (action.equals("BROADCAST_BMS_OTA_DATA", true)) {
                val data = intent.getStringExtra("BMSOTADATA")
                // A reply needs at least 26 hex characters: 24 of frame and 2 of checksum.
                // NetworkUtils.makeCheckSum of the first 24 must equal characters 24 and 25,
                // ignoring case. A mismatch is logged and dropped without touching
                // OTARetryRunnable, which stays pending.
                if (data!!.length < 26) {
                    return
                }
                //校验数据是否是正常的
                val dataSum = data.substring(24, 24 + 2)
                val dataToCheck = data.substring(0, 0 + 24)
                //校验和计算
                if (!dataSum.equals(NetworkUtils.makeCheckSum(dataToCheck), ignoreCase = true)) {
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

                // An accepted reply cancels the retry pending for the command it answers and
                // zeroes retrySum before it is handled, so that retry does not fire.
                mHandler.removeCallbacks(OTARetryRunnable)
                retrySum = 0


                // Hex characters 4 and 5 are the reply's third byte. They are compared with the
                // same SEND_TYPE values that OTASendDataOrder writes at sendData[2]; for example,
                // "02" there runs the check step.
                val strStep = data.substring(4, 4 + 2)
                val iStep = strStep.toInt(16)
                runUpdateStep(iStep, data)
            } else if (action.equals("BROADCAST_BMS_BIN_UP_REPLY", true)) {
                // A missing check extra defaults to true, so only an explicit false drops the
                // reply. The id and result extras are turned into text with toString, so a missing
                // one arrives as the text "null".
                val isBinResult =
                    intent.getBooleanExtra("BROADCAST_BMS_BIN_UP_CHECK_REPLY", true)
                if (!isBinResult) {
                    return
                }

                val id = intent.getStringExtra("BROADCAST_BMS_BIN_UP_ID_REPLY")
                val result = intent.getStringExtra("BROADCAST_BMS_BIN_UP_RESULT_REPLY")
                binFileOTAResult(id.toString(), result.toString())
            } else if (action.equals("BROADCAST_READ_HISTORY_REPLY", true)) {
                // As on the settings tab: the tab that asked (view 1) opens the alarms once
                if (MainControlActivity.getInstance().NowShowViewNumber != 1 || !MainControlActivity.getInstance().isShowActivity) {
                    return
                }
                // The 5-second timeout is cancelled together with the dialog. The screen opened
                // next receives the alarm list from the last run-info refresh, not data taken from
                // this reply.
                loadingDialog.dismiss()
                mHandler.removeCallbacks(historyTimeOut)
                startActivity(Intent(mContext, HistoryActivity::class.java).putExtra("alarmInfoList", alarmInfoList as java.io.Serializable))
                MainControlActivity.getInstance().isShowActivity = false
            } else if (action.equals("BROADCAST_SEND_PID", true)) {
                // The PID reply is not filtered by the shown view. The PID is stored on the
                // selected device, where sendSaveThing later reads it, and an empty PID shows
                // "PID:--".
                findViewById<LinearLayout>(R.id.llPID).visibility =
                    View.VISIBLE
                ConnectTypeActivity.getInstance().nowSelectDevice.pid =
                    intent.getStringExtra("PID")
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

    //等待历史数据超时
    var historyTimeOut: Runnable = object : Runnable {
        override fun run() {
            if (loadingDialog.isShowing) loadingDialog.dismiss()
        }
    }
    /**
     * Last security code entered in the code dialog. BMSOTAResult sends it with every upgrade
     * result, and it stays empty until a code has been confirmed.
     */
    var safetyCode = ""
    /**
     * S3 record lines of the S19 file as text, in file order, filled by fileSplit. Each line is
     * one data row: a single 48-byte frame on a new device, or several 8-byte frames on an old
     * one.
     */
    var OTADataList = ArrayList<String>()
    /**
     * Eight hex digits of the byte sum of all S3 lines, set by fileSplit and sent as four bytes in
     * the check command.
     */
    var strFileCheckSum = ""
    /**
     * Step codes of the S19 exchange. Each one is also the packet-type byte at sendData[2] and the
     * step read back from reply characters 4 and 5.
     */
    val SEND_TYPE_BOOT_REQUEST = 1
    val SEND_TYPE_BOOT_CHECK = 2
    val SEND_TYPE_FLASH_CLEAR = 3
    val SEND_TYPE_BOOT_DATA = 4
    val SEND_TYPE_BOOT_FINISH = 5

    //发送类型：0默认,1请求进入升级模式，2校验，3清除存储，4数据，5完成
    var sendDataType: Int = SEND_TYPE_DEFAULT

    //OTA重发
    var OTARetryRunnable: Runnable = OtaRetryRunnable(this)
    /**
     * Command text that runnableSendUpgradeOver resends every 4 seconds; analysisBinFile sets it
     * to the 0F01 upgrade request.
     */
    var strSendData: String = ""
    /**
     * Label for the command in strSendData. It appears in the resend log and decides which message
     * the resend loop reports when it times out.
     */
    var strUpdateResult: String = ""
    /**
     * 256-byte packets of the bin file, built by readySendFileList with the last one zero-padded.
     * 0F02 acks and 0F04 resend numbers both index into this list.
     */
    val fileList = ArrayList<ByteArray>()

    /**
     * Timer that paces the bin packets. sendOTAFileByBin cancels it, together with
     * sendOTABinTime2, before it creates a new one, and onDestroy cancels it.
     */
    private var sendOTABinTime: Timer? = null
    var sendOTABinTime2: Timer? = null


    /**
     * Holds the last created instance. getInstance throws UninitializedPropertyAccessException if
     * no instance has been created yet. After onDestroy it still returns the destroyed instance
     * until another onCreate replaces it.
     */
    companion object{
        lateinit var liveDataActivity:LiveDataActivity

        fun getInstance():LiveDataActivity{
            return liveDataActivity
        }
    }

    /**
     * The order of the steps matters. The layout must be set before initUI looks up views, and the
     * instance is published before other code can ask for it. The receiver and EventBus are
     * registered before the first reads are posted, so replies to those reads are not missed. The
     * data panels start hidden until the password reply decides what to show.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_data)
        typetag = intent.getBooleanExtra("tag", false)
        liveDataActivity = this
        areaCountDownWindow = AreaCountDownWindow(this, R.style.dialog_style, 0)
        initUI()
        bindReceiver()
        EventBus.getDefault().register(this)

        showDataViewByCheck(false)
        // Starts the OTA state probe and the date, balance and SN query chain.
        mHandler.post(checkOTAStateRunnable)
        mHandler.post(checkDateManufactureAndSNCodeRunnable)

        Log.e("TAG", "setOnItemStateClick: 测试连接速度，到达数据页面")
        // The PID query sends an AT text command through sendCheckPID instead of a register read.
        // When no link is stored for the address, the safe call skips it.
        val combination = ConnectTypeActivity.getInstance().bleCombination
        val nowDevice = ConnectTypeActivity.getInstance().nowSelectDevice
        val model = combination[nowDevice.address]
        model?.sendCheckPID("AT+PRODUCTINFO=?")
    }

    //检查OTA状态
    var checkOTAStateRunnable: Runnable = CheckOtaStateRunnable(this)

    //检查生产日期和SN码
    private var checkDateManufactureAndSNCodeRunnable: Runnable = object : Runnable {
        // Sends one read per run, 50 ms apart: production date (204, 2), balance state (62, 9),
        // then SN (87, 12). Each step removes its own pending copy before posting again, so only
        // one copy waits. After the SN read, iSendNumber goes back to 0 and nothing is posted, so
        // the chain runs again only when the password reply or onCreate posts it.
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
                iSendNumber=0
                mHandler.removeCallbacks(this)
            }

        }
    }

    /**
     * Lets the check-step hint in runUpdateStep appear once per activity; after it has shown,
     * later idle check replies are ignored.
     */
    var needShowHint = true

    /**是否是老板子*/
    var oldDevice = true


    /**
     * 发送升级结束命令
     */
    private val runnableSendUpgradeOver = object : Runnable {
        //发送升级结束命令
        override fun run() {
            // Runs every 4 seconds after informUpgradeOver posts it. Each run first advances the
            // counter, then sends strSendData if the link is up, then checks the link, and from
            // the third run on raises the waiting dialog. Any 0F01 or 0F03 reply, updateResult,
            // the start of analysisBinFile from a state reply, and getEventMessage remove it.
            iSendUpgradeOverCount++
            if (iSendUpgradeOverCount > 60) {
                iSendUpgradeOverCount = 0
                mHandler.removeCallbacks(this)
                // Only this exact result text counts as a failure of the finish command.
                if (strUpdateResult.equals("升级结果:失败！")) { //设备升级状态失败
                    updateResult(false, strUpdateResult)
                } else {
                    updateResult(false, "升级超时！")
                }
                return
            }
            // When the send is skipped because the address is empty, has no link, or the link is
            // down, the link check below also reports the pack as disconnected and ends the loop
            // with a failure. So the loop keeps running only over a connected link.
            if (!ConnectTypeActivity.getInstance().nowSelectDevice.address.isNullOrEmpty()
                && ConnectTypeActivity.getInstance().bleCombination.containsKey(ConnectTypeActivity.getInstance().nowSelectDevice.address)) {
                val blScale = ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                if (blScale != null) {
                    if (blScale.isConnected) {
                        Log.e("LiveDataActivity", "binOTA升级发送${strUpdateResult}指令,strSendData=$strSendData")
                        blScale.startSendData(strSendData)
                    }
                }
            }
            // The link is checked after the command goes out. isBackMain picks the failure
            // message and the code passed to popupPlayer: 5 or 2.
            if (bleManager.getConnectStatus(ConnectTypeActivity.getInstance().nowSelectDevice) != BluetoothProfile.STATE_CONNECTED) {
                Log.e("LiveDataActivity", " ble has been disconnected !!!!!")
                if(isBackMain){
                    popupPlayer(getString(R.string.upgrade_fail_have_restarted), ConnectTypeActivity.OTA_FAIL, 5)
                }else{
                    popupPlayer(getString(R.string.upgrade_fail_needrestart), ConnectTypeActivity.OTA_FAIL, 2)
                }
                return
            }
            // After three unanswered sends the waiting dialog stays up for a later reply.
            if (iSendUpgradeOverCount >= 3 && !loadingDialog.isShowing) {
                loadingDialog.showAndMsg(getString(R.string.qing_shaohou))
            }
            // Reposted only on the path that neither timed out nor lost the link, which keeps the
            // resend loop alive between sends.
            mHandler.postDelayed(this, 4000)
        }

    }

    /**
     * Link state of the selected pack as a BluetoothProfile state, read from its link in
     * bleCombination.
     */
    private val bleManager = object {
        fun getConnectStatus(device: SearchResult): Int =
            if (ConnectTypeActivity.getInstance().bleCombination[device.address]?.isConnected == true) BluetoothProfile.STATE_CONNECTED
            else BluetoothProfile.STATE_DISCONNECTED
    }

    /**
     * Ends an upgrade whose pack dropped the link; state is ConnectTypeActivity.OTA_FAIL and code
     * says why (2 the pack needs a restart, 5 it has restarted).
     */
    private fun popupPlayer(strMsg: String, state: Int, code: Int) {
        Log.e("LiveDataActivity", "popupPlayer: state=$state,code=$code,$strMsg")
        updateResult(false, strMsg)
    }

    /**
     * RECEIVER_NOT_EXPORTED lets only broadcasts sent from within the app reach the receiver;
     * onDestroy unregisters it.
     */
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
            addAction("BROADCAST_READ_FORCESTART")
            addAction("BROADCAST_SEND_PID")
            addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE")
            addAction("BROADCAST_BMS_BIN_UP_REPLY")
            addAction("CMD_HEAD_WRITE_8110_ACTION")
            addAction("CMD_HEAD_READ_8103_ACTION")
        }
        mContext.registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
    }

    /**
     * 初始化控件
     */
    private fun initUI() {
        // The device-name label and the back-to-list label both clear the stack above the list
        // activity and finish this one. The type label opens ConnectTypeActivity with the same
        // flags but leaves this activity running.
        findViewById<TextView>(R.id.tvBLEName).text = ConnectTypeActivity.getInstance().nowSelectDevice.nameLong
        findViewById<TextView>(R.id.tvBLEName).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(mContext, MainBLEListActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_SINGLE_TOP)))
                finish()
            }
        })
        findViewById<TextView>(R.id.tvBackList).text = getString(R.string.lanya_lianjie)
        findViewById<TextView>(R.id.tvBackList).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(mContext, MainBLEListActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_SINGLE_TOP)))
                finish()
            }
        })
        findViewById<TextView>(R.id.tvBackType).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(mContext, ConnectTypeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_SINGLE_TOP)))
            }
        })
        findViewById<TextView>(R.id.tvHistory).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The history read (0x100, 0x7f) goes out only after the dialog and the 5-second
                // timeout are armed, so a fast reply finds the timeout already posted and can
                // cancel it.
                loadingDialog.showAndMsg(getString(R.string.zhengzai_chaxun_lishi_jilu))
                mHandler.postDelayed(historyTimeOut, 5000)
                val str = CreateCtrDataHelper.getReadDataByLocNumber(0x100, 0x7f)
                var regulate = ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)
                regulate?.startSendData(str)
            }
        })
        findViewById<TextView>(R.id.tvSendEmail).setOnClickListener { sendEmailWindow() }
        // Placeholder values fill the grids until the first run-info refresh: 0 to 70 for 8
        // sensors and 0 to 310 for 32 cells.
        for (i in 0 until 8) {
            temperList.add("" + 10 * i)
        }
        graidTemperAdapter = TemperListAdapter(mContext, temperList)
        findViewById<MyGridView>(R.id.gridViewTemper).adapter = graidTemperAdapter

        for (i in 0 until 32) {
            dcList.add("" + 10 * i)
        }
        graidAdapter = DianChiNumberAdapter(mContext, dcList)
        findViewById<MyGridView>(R.id.gridView).adapter = graidAdapter

        findViewById<TextView>(R.id.tvZuiGao).setOnClickListener { }

        findViewById<TextView>(R.id.tvZuiDi).setOnClickListener { }

        findViewById<TextView>(R.id.tvPingJun).setOnClickListener { }

        findViewById<TextView>(R.id.tvYaCha).setOnClickListener { }

        findViewById<TextView>(R.id.tvXunHuan).setOnClickListener { }

        findViewById<TextView>(R.id.tvGongLv).setOnClickListener { }

        findViewById<LinearLayout>(R.id.llOTA).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                getSecurityCode(false)
            }
        })
        // Hint for a pack that was found in the middle of an upgrade. Confirming it opens the
        // security-code dialog again, which leads back to the firmware query and a new download.
        checkBMSOTAWindowHint = AreaAddWindowHint(mContext, R.style.dialog_style, mContext.getString(R.string.xitong_tishi), object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(str: String) {
                getSecurityCode(false)
            }

        }, getString(R.string.dangqian_shebei_shengji_wei_wancheng))
        BMSUpFail = AreaAddWindowHint(mContext, R.style.dialog_style, mContext.getString(R.string.xitong_tishi), object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(str: String) {
                finish()
            }

        }, getString(R.string.shengji_shibai_tuichu_yemian), true)

        // Both labels read "--" until the version branch of the receiver fills them in; the
        // run-info branch resets them the same way.
        findViewById<TextView>(R.id.tvDianChiNumber).text = getString(R.string.dianchi_bianma) + "--"
        findViewById<TextView>(R.id.tvAppVersion).text = getString(R.string.ruanjian_banben) + "--"
    }

    /**
     * Redraws the page from the selected pack's run block (contentByteArrayByReadRun) and set
     * block (contentByteArrayByReadSet). SOC is run value 42 divided by 10, so raw 655 passes 65.5
     * to updateNowValue, and raw 65535 passes the 6553.5 sentinel.
     */
    private fun updateUIByData() {
        updateNowValue(
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[42] / 10.0f
        )
        // Current is stored in tenths with an offset of 30000: raw 30150 gives 15.0 A and raw
        // 29900 gives -10.0 A. The factor below applies only when set values 12 and 14, times
        // 0.001 with two decimals, match one of the two pairs. For example, 15.0 with the first
        // pair gives 52.08, shown as "52.1A".
        var dianLiu = (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .contentByteArrayByReadRun[41] - 30000) * 0.1
        val strDanGuo = String.format(
            Locale.ENGLISH, "%.2f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadSet[12].toFloat() * 0.001f
        )
        val strDanQian = String.format(
            Locale.ENGLISH, "%.2f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadSet[14].toFloat() * 0.001f
        )
        // Current correction factor for specific device configurations
        if (strDanGuo == "3.71" && strDanQian == "2.71") {
            dianLiu *= 3.472
        } else if (strDanGuo == "3.72" && strDanQian == "2.72") {
            dianLiu *= 3.37
        }
        findViewById<TextView>(R.id.tvDLValue).text = String.format(Locale.ENGLISH, "%.1f", dianLiu) + "A"
        // Voltage is run value 40 in tenths, so raw 532 shows "53.2V". Remaining capacity is run
        // value 48 in tenths, so raw 1000 shows "100.0Ah".
        findViewById<TextView>(R.id.tvDYValue).text = String.format(
            Locale.ENGLISH, "%.1f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[40].toDouble() * 0.1
        ) + "V"
        findViewById<TextView>(R.id.tvRLValue).text = String.format(
            Locale.ENGLISH, "%.1f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[48].toDouble() * 0.1
        ) + "Ah"
        // Each switch shows ON only when its value is exactly 1; 0 and any other value show OFF.
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[53] == 1
        ) {
            findViewById<ImageView>(R.id.imgCDMOS).setImageResource(R.drawable.img_switch_on)
            findViewById<TextView>(R.id.tvCDMOS).text = " ON"
        } else {
            findViewById<ImageView>(R.id.imgCDMOS).setImageResource(R.drawable.img_switch_off)
            findViewById<TextView>(R.id.tvCDMOS).text = " OFF"
        }
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[54] == 1
        ) {
            findViewById<ImageView>(R.id.imgFDMOS).setImageResource(R.drawable.img_switch_on)
            findViewById<TextView>(R.id.tvFDMOS).text = " ON"
        } else {
            findViewById<ImageView>(R.id.imgFDMOS).setImageResource(R.drawable.img_switch_off)
            findViewById<TextView>(R.id.tvFDMOS).text = " OFF"
        }
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[52] == 1
        ) {
            findViewById<ImageView>(R.id.imgJH).setImageResource(R.drawable.img_switch_on)
            findViewById<TextView>(R.id.tvJH).text = " ON"
        } else {
            findViewById<ImageView>(R.id.imgJH).setImageResource(R.drawable.img_switch_off)
            findViewById<TextView>(R.id.tvJH).text = " OFF"
        }
        // Cell extremes, average, difference and power are in thousandths: raw 3325 shows
        // "3.325v", and raw 1500 for power shows "1.500kw".
        findViewById<TextView>(R.id.tvZuiGao).text = String.format(
            Locale.ENGLISH, "%.3f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[43].toFloat() / 1000.0f
        ) + "v"
        findViewById<TextView>(R.id.tvZuiDi).text = String.format(
            Locale.ENGLISH, "%.3f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[44].toFloat() / 1000.0f
        ) + "v"
        findViewById<TextView>(R.id.tvPingJun).text = String.format(
            Locale.ENGLISH, "%.3f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[55].toFloat() / 1000.0f
        ) + "v"
        findViewById<TextView>(R.id.tvYaCha).text = String.format(
            Locale.ENGLISH, "%.3f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[56].toFloat() / 1000.0f
        ) + "v"
        findViewById<TextView>(R.id.tvXunHuan).text = String.format(
            Locale.ENGLISH, "%d",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[51]
        ) + getString(R.string.ci_shu)
        findViewById<TextView>(R.id.tvGongLv).text = String.format(
            Locale.ENGLISH, "%.3f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[57].toFloat() / 1000.0f
        ) + "kw"

        // Each alarm word is a bit string; every '1' bit maps to an alarm text
        alarmInfoList.clear()
        // Each loop scans its string from the last character to the first and passes the index i.
        // The handler maps i to case 16 - (i + 1), so in a 16-character string the last character
        // is case 0 and the first is case 15, and alarms are added starting with case 0. A shorter
        // string shifts the cases: with 12 characters only cases 4 to 15 are reached.
        val alarmInfo1 = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .alarmInfo1
        for (i in alarmInfo1.length - 1 downTo 0) {
            alarmInfoList.addAll(alarmInfoByNumber1(alarmInfo1.substring(i, i + 1), i))
        }
        val alarmInfo2 = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .alarmInfo2
        for (i in alarmInfo2.length - 1 downTo 0) {
            alarmInfoList.addAll(alarmInfoByNumber2(alarmInfo2.substring(i, i + 1), i))
        }
        val alarmInfo3 = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .alarmInfo3
        for (i in alarmInfo3.length - 1 downTo 0) {
            alarmInfoList.addAll(alarmInfoByNumber3(alarmInfo3.substring(i, i + 1), i))
        }
        val alarmInfo4 = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .alarmInfo4
        for (i in alarmInfo4.length - 1 downTo 0) {
            alarmInfoList.addAll(alarmInfoByNumber4(alarmInfo4.substring(i, i + 1), i))
        }

        val fJunHengDianLiu =
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .fJunHengDianLiu
        findViewById<TextView>(R.id.tvJHdianliu).text =
            String.format(Locale.ENGLISH, "%.1f", fJunHengDianLiu) + "A"
        // The count and the alarm rows are rebuilt from scratch on each refresh, so alarms that
        // have cleared disappear from the panel.
        findViewById<TextView>(R.id.tvAlarmMaxNumber).text = alarmInfoList.size.toString()
        findViewById<LinearLayout>(R.id.llAlarmInfo).removeAllViews()
        for (strAlarm in alarmInfoList) {
            val alarmInfoView = AlarmInfoView(mContext)
            alarmInfoView.setAlarmInfo(strAlarm)
            findViewById<LinearLayout>(R.id.llAlarmInfo).addView(alarmInfoView)
        }

        // At most 8 temperature sensors are shown
        var iTemperNumber = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .contentByteArrayByReadRun[50]
        // For example, 12 reported sensors become 8. batteryTemperArray must hold at least that
        // many entries, or the loop below throws.
        if (iTemperNumber > 8) {
            iTemperNumber = 8
        }
        findViewById<TextView>(R.id.tvTemperMaxNumber).text = iTemperNumber.toString()
        val temperList = ArrayList<String>()
        for (i in 0 until iTemperNumber) {
            temperList.add(
                DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                    .batteryTemperArray[i]
            )
        }
        // The temperature grid gets a fresh list on every refresh, so the placeholder temperList
        // built in initUI is no longer the adapter's data.
        graidTemperAdapter.setDataList(temperList)

        // Each cell slot takes, in order, the newly parsed voltage, the value already in the grid,
        // or "0.00V". With 40 cells and 32 parsed values, slots 32 to 39 keep what the
        // LAST_BATTERY_V branch wrote there, or get "0.00V" if the grid had fewer slots.
        val iDianChiNumber = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .contentByteArrayByReadRun[49]
        findViewById<TextView>(R.id.tvDianChiMaxNumber).text = iDianChiNumber.toString()
        val dianChiList = ArrayList<String>()
        for (i in 0 until iDianChiNumber) {
            if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                    .batteryVArray.size > i
            ) {
                dianChiList.add(
                    DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                        .batteryVArray[i]
                )
            } else if (graidAdapter.getmDataList().size > i) {
                // Keep the last known value when no new one was received
                dianChiList.add(graidAdapter.getmDataList()[i])
            } else {
                dianChiList.add("0.00V")
            }
        }
        graidAdapter.setDataList(dianChiList)

        // Set value 9 selects the chemistry label for 0, 1 and 2; any other value leaves the
        // previous text.
        when (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .contentByteArrayByReadSet[9]) {
            0 -> findViewById<TextView>(R.id.tvdianchileixing).text =
                Editable.Factory.getInstance().newEditable(getString(R.string.linsuan_tieli))
            1 -> findViewById<TextView>(R.id.tvdianchileixing).text =
                Editable.Factory.getInstance().newEditable(getString(R.string.san_yuan_li))
            2 -> findViewById<TextView>(R.id.tvdianchileixing).text =
                Editable.Factory.getInstance().newEditable(getString(R.string.tai_suanli))
        }

        // Ask for the battery type if none was saved for this device yet
        if (DemoApplication.getInstance().getValueBySharedPreferences(
                ConnectTypeActivity.getInstance().nowSelectDevice.address + "//type"
            ) == ""
        ) {
            showchangdianchitype()
        }
    }

    /**
     * Opens the chemistry dialog with the pack's current type preselected; the preselection is
     * empty for values other than 0, 1 and 2. Confirming builds 26 four-digit hex values: set
     * value 10, four per-cell constants, four pack values scaled by the cell count, set values 19
     * to 34 copied unchanged, and a fixed 3000 last.
     */
    private fun showchangdianchitype() {
        var type = ""
        val integer = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[9]

        when (integer) {
            0 -> type = resources.getString(R.string.linsuan_tieli)
            1 -> type = resources.getString(R.string.san_yuan_li)
            2 -> type = resources.getString(R.string.tai_suanli)
            else -> {
            }
        }

        changedianchiTypeDailog = ChangedianchiTypeDailog(this, type, object : ChangedianchiTypeDailog.PeriodListener {
            override fun refreshListener(strState: String) {
                // The branch follows the chemistry chosen in the dialog. The device values
                // below are read again at confirm time, so they reflect the latest read rather
                // than the moment the dialog opened.
                if (strState == resources.getString(R.string.linsuan_tieli)) {
                    // Each pack value is the per-cell figure times the cell count times 10,
                    // rounded. With 16 cells, 3.55 × 16 × 10 = 568, written as "0238". The cell
                    // count and set values are read when the user confirms, not when the dialog
                    // opens.
                    val nowdata = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49]//目前电池数量
                    val s1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])

                    val dianchiE = String.format(Locale.ENGLISH, "%04X", 3550)
                    val dianchiCl = String.format(Locale.ENGLISH, "%04X", 3600)
                    val dianchip = String.format(Locale.ENGLISH, "%04X", 2650)
                    val dianchik = String.format(Locale.ENGLISH, "%04X", 2600)
                    val dianchil = String.format(Locale.ENGLISH, "%04X", (3.55 * nowdata * 10).roundToInt())
                    val dianchim = String.format(Locale.ENGLISH, "%04X", (3.6 * nowdata * 10).roundToInt())
                    val dianchiz = String.format(Locale.ENGLISH, "%04X", (2.65 * nowdata * 10).roundToInt())
                    val dianchia = String.format(Locale.ENGLISH, "%04X", (2.6 * nowdata * 10).roundToInt())

                    val dianchir = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val dianchiy = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val dianchie = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val dianchiu = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val dianchiw = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val dianchio = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val dianchip0 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val dianchip1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val dianchip2 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val dianchip3 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val dianchip4 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val dianchip5 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val dianchip6 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val dianchip7 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val dianchip8 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val dianchip9 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    val dianchiq = String.format(Locale.ENGLISH, "%04X", 3000)

                    //从第 138 号地址起写入 26 组参数
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(CreateCtrDataHelper.getWriteDataByLocNumber(138, s1 + dianchiE + dianchiCl + dianchip + dianchik + dianchil + dianchim + dianchiz + dianchia +
                            dianchir + dianchiy + dianchie + dianchiu + dianchiw + dianchio
                            + dianchip0 + dianchip1 + dianchip2 + dianchip3 + dianchip4 + dianchip5 + dianchip6 + dianchip7 + dianchip8 + dianchip9
                            + dianchiq, 26))
                } else if (strState == resources.getString(R.string.san_yuan_li)) {
                    // This type is written only for 20 cells or fewer. With more cells, the choice
                    // is dropped without a write or a message.
                    val nowdata = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49]//目前电池数量
                    if (nowdata > 20)
                        return
                    val sb = StringBuilder()
                    val s1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])
                    val dianchiE = String.format(Locale.ENGLISH, "%04X", 4100)
                    val dianchiCl = String.format(Locale.ENGLISH, "%04X", 4200)
                    val dianchip = String.format(Locale.ENGLISH, "%04X", 2850)
                    val dianchik = String.format(Locale.ENGLISH, "%04X", 2820)
                    val dianchil = String.format(Locale.ENGLISH, "%04X", (4.1 * nowdata * 10).roundToInt())
                    val dianchim = String.format(Locale.ENGLISH, "%04X", (4.2 * nowdata * 10).roundToInt())
                    val dianchiz = String.format(Locale.ENGLISH, "%04X", (2.85 * nowdata * 10).roundToInt())
                    val dianchia = String.format(Locale.ENGLISH, "%04X", (2.82 * nowdata * 10).roundToInt())

                    val dianchir = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val dianchiy = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val dianchie = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val dianchiu = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val dianchiw = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val dianchio = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val dianchip0 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val dianchip1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val dianchip2 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val dianchip3 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val dianchip4 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val dianchip5 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val dianchip6 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val dianchip7 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val dianchip8 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val dianchip9 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    val dianchiq = String.format(Locale.ENGLISH, "%04X", 3000)
                    sb.append(s1).append(dianchiE).append(dianchiCl).append(dianchip).append(dianchik).append(dianchil)
                            .append(dianchim).append(dianchiz).append(dianchia).append(dianchir).append(dianchiy)
                            .append(dianchie).append(dianchiu).append(dianchiw).append(dianchio).append(dianchip0).append(dianchip1)
                            .append(dianchip2).append(dianchip3).append(dianchip4).append(dianchip5).append(dianchip6).append(dianchip7)
                            .append(dianchip8).append(dianchip9).append(dianchiq)
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(CreateCtrDataHelper.getWriteDataByLocNumber(138, sb.toString(), 26))
                } else if (strState == resources.getString(R.string.tai_suanli)) {
                    val nowdata = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49]//目前电池数量
                    // This type needs at least 6 cells; with fewer, the listener returns without
                    // writing anything.
                    if (nowdata < 6)
                        return
                    val sb = StringBuilder()
                    val s1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])

                    val dianchiE = String.format(Locale.ENGLISH, "%04X", 2650)
                    val dianchiCl = String.format(Locale.ENGLISH, "%04X", 2700)
                    val dianchip = String.format(Locale.ENGLISH, "%04X", 1850)
                    val dianchik = String.format(Locale.ENGLISH, "%04X", 1800)
                    val dianchil = String.format(Locale.ENGLISH, "%04X", (2.65 * nowdata * 10).roundToInt())
                    val dianchim = String.format(Locale.ENGLISH, "%04X", (2.7 * nowdata * 10).roundToInt())
                    val dianchiz = String.format(Locale.ENGLISH, "%04X", (1.85 * nowdata * 10).roundToInt())
                    val dianchia = String.format(Locale.ENGLISH, "%04X", (1.8 * nowdata * 10).roundToInt())

                    val dianchir = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val dianchiy = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val dianchie = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val dianchiu = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val dianchiw = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val dianchio = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val dianchip0 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val dianchip1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val dianchip2 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val dianchip3 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val dianchip4 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val dianchip5 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val dianchip6 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val dianchip7 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val dianchip8 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val dianchip9 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    val dianchiq = String.format(Locale.ENGLISH, "%04X", 3000)
                    sb.append(s1).append(dianchiE).append(dianchiCl).append(dianchip).append(dianchik).append(dianchil)
                            .append(dianchim).append(dianchiz).append(dianchia).append(dianchir).append(dianchiy)
                            .append(dianchie).append(dianchiu).append(dianchiw).append(dianchio).append(dianchip0).append(dianchip1)
                            .append(dianchip2).append(dianchip3).append(dianchip4).append(dianchip5).append(dianchip6).append(dianchip7)
                            .append(dianchip8).append(dianchip9).append(dianchiq)
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(CreateCtrDataHelper.getWriteDataByLocNumber(138, sb.toString(), 26))
                }
            }

            // Dismissing the dialog posts a DianchileixingEvent with empty text. The write paths
            // above post no event.
            override fun backListener() {
                EventBus.getDefault().post(DianchileixingEvent(""))

            }
        })
        // The dialog is shown with a transparent window background. The pack is then marked as
        // asked before any choice is made, so leaving without choosing does not bring the dialog
        // back for this address.
        val window = changedianchiTypeDailog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        changedianchiTypeDailog.show()
        typetag = false
        DemoApplication.getInstance().saveValueBySharedPreferences(ConnectTypeActivity.getInstance().nowSelectDevice.address + "//type", "type")
    }


    /**
     * Values other than the sentinel map 0 to 100 linearly onto -110 to 110 degrees of needle
     * rotation: 50 gives 0 and 75 gives 55. A value above 100 would turn the needle past 110.
     */
    private fun updateNowValue(iValue: Float) {
        when (iValue) {
            // 65535 is treated as "no reading" (passed here divided by 10). The needle goes back
            // to -110, the same position the mapping below gives for 0.
            6553.5f -> {//65535无效值
                findViewById<TextView>(R.id.tvNowValue).text = "--"

                findViewById<CircleProgress>(R.id.circle_progress_bar).setValue(0f)
                findViewById<DialProgress>(R.id.dial_progress_bar).setValue(0f)
                startAnimator(findViewById<ImageView>(R.id.imgZhiZhen).rotation, -110f, 1000)
            }
            else -> {
                findViewById<TextView>(R.id.tvNowValue).text = MiscUtil.getSOCData(iValue) + "%"

                findViewById<CircleProgress>(R.id.circle_progress_bar).setValue(iValue)
                findViewById<DialProgress>(R.id.dial_progress_bar).setValue(iValue)

                var iRotation = iValue / 100 * 220 - 110
                startAnimator(findViewById<ImageView>(R.id.imgZhiZhen).rotation, iRotation, 1000)
            }
        }
    }

    /**
     * Animates from the needle's current angle, so a refresh that arrives mid-animation starts a
     * new animator from wherever the needle is at that moment.
     */
    private fun startAnimator(radianStart: Float, radianEnd: Float, animTime: Long) {
        val valueAnimator = ValueAnimator.ofFloat(radianStart, radianEnd)
        valueAnimator.duration = animTime
        valueAnimator.addUpdateListener { animation ->
            val f = java.lang.Float.valueOf(java.lang.String.valueOf(animation.animatedValue))
            findViewById<ImageView>(R.id.imgZhiZhen).setRotation(f)
        }
        valueAnimator.start()
    }


    /**
     * Shows or hides the same seven parts as one group. onCreate hides them, and the password
     * reply decides whether they appear.
     */
    fun showDataViewByCheck(isShowAll: Boolean) {
        if (isShowAll) {
            findViewById<LinearLayout>(R.id.llTopIcon).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llTopName).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llTopValue).visibility = View.VISIBLE
            findViewById<View>(R.id.lineAlarmTop).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llAlarmView).visibility = View.VISIBLE
            findViewById<View>(R.id.lineBatteryTop).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llBatteryView).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llTopIcon).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTopName).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTopValue).visibility = View.GONE
            findViewById<View>(R.id.lineAlarmTop).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llAlarmView).visibility = View.GONE
            findViewById<View>(R.id.lineBatteryTop).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llBatteryView).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * Adds each item's measured height plus 10, then the dividers, another 10 per item, and 20.
     * Three 40-pixel items with a 1-pixel divider give 150 + 2 + 30 + 20 = 202. With no adapter it
     * returns without changes; with zero items the divider term is negative.
     */
    fun setListViewHeightBasedOnChildren(listView: ListView) {
        // 获取ListView对应的Adapter
        val listAdapter = listView.adapter ?: return


        var totalHeight = 0

        for (i in 0 until listAdapter.count) {
            // listAdapter.getCount()返回数据项的数目
            val listItem = listAdapter.getView(i, null, listView)
            listItem.measure(0, 0) // 计算子项View 的宽高
            totalHeight += listItem.measuredHeight+10  // 统计所有子项的总高度
        }


        val params = listView.layoutParams
        params.height = (totalHeight + (listView.dividerHeight * (listAdapter.count - 1))+10*listAdapter.count+20)
        listView.layoutParams = params
    }


    /**
     * Advances the S19 exchange by the step code of a reply that passed its checksum. Each
     * successful step sets the next sendDataType, zeroes retrySum and posts OTARetryRunnable at
     * once, so the next command follows the reply directly. The boot-request step instead hands
     * over to fileSplit, which sets the check step and posts the retry itself.
     */
    private fun runUpdateStep(iStep: Int, strData: String) {
        if (iStep == SEND_TYPE_BOOT_REQUEST) {//请求进入Boot，接收回复
            var deviceName = ""
            oldDevice = true
            // The byte just before the reply's trailing checksum, hex characters length-4 to
            // length-2, identifies the device. "5A" selects the 48-byte data frames; any other
            // value selects the 8-byte frames.
            if (strData.substring(strData.length - 4, strData.length - 2).equals("5A", true)) {
                oldDevice = false
                deviceName = "新设备"
            } else {
                deviceName = "旧设备"
            }
            Log.e("TAG", "onReceive: 新旧设备特征值" + strData.substring(strData.length - 4, strData.length - 2) + "，" + deviceName)

            retrySum = 0
            mHandler.removeCallbacks(OTARetryRunnable)

            fileSplit()
        } else if (iStep == SEND_TYPE_BOOT_CHECK) {//执行检查流程
            // A check reply while idle is taken to mean that no S19 upgrade was started here, so
            // it is shown as a pack left in the middle of an upgrade, at most once per activity.
            if (sendDataType == SEND_TYPE_DEFAULT) {
                if (needShowHint) {
                    // 显示弹窗
                    if (!checkBMSOTAWindowHint.isShowing) {
                        checkBMSOTAWindowHint.show()
                    }
                    needShowHint = false
                }
            } else {
                // A failed check reply ends here. analysisBMSOTAReply has already gone idle, shown
                // the failure dialog and reported the failure.
                if (!analysisBMSOTAReply(strData)) {
                    return
                }
                sendDataType = SEND_TYPE_FLASH_CLEAR
                retrySum = 0
                mHandler.removeCallbacks(OTARetryRunnable)
                mHandler.post(OTARetryRunnable)
            }
        } else if (iStep == SEND_TYPE_FLASH_CLEAR) {//执行擦除流程
            if (!analysisBMSOTAReply(strData)) {
                return
            }
            sendDataType = SEND_TYPE_BOOT_DATA
            retrySum = 0
            mHandler.removeCallbacks(OTARetryRunnable)
            mHandler.post(OTARetryRunnable)
        } else if (iStep == SEND_TYPE_BOOT_DATA) {//发送数据流程
            // The status is hex characters 8 and 9, and only 1 counts as success.
            var oReplyStatus = strData.substring(8, 10)
            if ((oReplyStatus.toInt(16) != 1)) {
                if (yiChang > 2) {
                    if (!BMSUpFail.isShowing) {
                        BMSUpFail.show()
                    }
                } else {
                    yiChang++
                    Log.e("TAG", "onReceive: 第" + OTADataListRow + "行数据出现异常，需要重发！！！！")
                    mHandler.removeCallbacks(OTARetryRunnable)
                    mHandler.post(OTARetryRunnable)
                }
            } else {
                OTADataListRow++
                yiChang=0
                // With 200 lines, the good reply to row 199 makes the row 200, so the next command
                // posted is the finish command.
                if (OTADataListRow >= OTADataList.size) {
                    sendDataType = SEND_TYPE_BOOT_FINISH
                }
                retrySum = 0
                mHandler.removeCallbacks(OTARetryRunnable)
                mHandler.post(OTARetryRunnable)
            }
        } else if (iStep == SEND_TYPE_BOOT_FINISH) {
            if (!analysisBMSOTAReply(strData)) {
                return
            }
            sendDataType = SEND_TYPE_DEFAULT
            retrySum = 0
            mHandler.removeCallbacks(OTARetryRunnable)
            // After finish, success is reported to the server, the dialog closes, and shengjitag
            // is cleared so the unfinished-upgrade hint can appear again later.
            showToast(getString(R.string.shengji_jieshu))
            BMSOTAResult(true)
            loadingDialog.dismiss()
            shengjitag = false
        }
    }


    /**
     * Returns at most one text for one character of the first alarm string. Only the character "0"
     * means clear; any other character counts as set. The case is 16 minus (index + 1): index 15
     * gives case 0 and index 0 gives case 15. alarmInfoByNumber2 to 4 follow the same rule with
     * their own texts.
     */
    private fun alarmInfoByNumber1(strState: String, iNumber: Int): ArrayList<String> {
        var iCount = iNumber + 1
        var strAlarms: ArrayList<String> = arrayListOf()

        if (strState.equals("0")) {
            return strAlarms
        }

        when (16 - iCount) {
            0 -> strAlarms.add(mContext.getString(R.string.alarm_dianya_guogao1))
            1 -> strAlarms.add(mContext.getString(R.string.alarm_dianya_guogao2))
            2 -> strAlarms.add(mContext.getString(R.string.alarm_dianya_guodi1))
            3 -> strAlarms.add(mContext.getString(R.string.alarm_dianya_guodi2))
            4 -> strAlarms.add(mContext.getString(R.string.alarm_zongya_guogao1))
            5 -> strAlarms.add(mContext.getString(R.string.alarm_zongya_guogao2))
            6 -> strAlarms.add(mContext.getString(R.string.alarm_zongya_guodi1))
            7 -> strAlarms.add(mContext.getString(R.string.alarm_zongya_guodi2))
            8 -> strAlarms.add(mContext.getString(R.string.alarm_chongwen_guogao1))
            9 -> strAlarms.add(mContext.getString(R.string.alarm_chongwen_guogao2))
            10 -> strAlarms.add(mContext.getString(R.string.alarm_chongwen_guodi1))
            11 -> strAlarms.add(mContext.getString(R.string.alarm_chongwen_guodi2))
            12 -> strAlarms.add(mContext.getString(R.string.alarm_fangwen_guogao1))
            13 -> strAlarms.add(mContext.getString(R.string.alarm_fangwen_guogao2))
            14 -> strAlarms.add(mContext.getString(R.string.alarm_fangwen_guodi1))
            15 -> strAlarms.add(mContext.getString(R.string.alarm_fangwen_guodi2))
            else -> {
            }
        }

        return strAlarms
    }

    private fun alarmInfoByNumber2(strState: String, iNumber: Int): ArrayList<String> {
        var iCount = iNumber + 1
        var strAlarms: ArrayList<String> = arrayListOf()

        if (strState.equals("0")) {
            return strAlarms
        }

        // Cases 12 to 15 have no text here, so set characters in those places add nothing.
        when (16 - iCount) {
            0 -> strAlarms.add(mContext.getString(R.string.alarm_chongdian_guoliu1))
            1 -> strAlarms.add(mContext.getString(R.string.alarm_chongdian_guoliu2))
            2 -> strAlarms.add(mContext.getString(R.string.alarm_fangdian_guoliu1))
            3 -> strAlarms.add(mContext.getString(R.string.alarm_fangdian_guoliu2))
            4 -> strAlarms.add(mContext.getString(R.string.alarm_soc_guogao1))
            5 -> strAlarms.add(mContext.getString(R.string.alarm_soc_guogao2))
            6 -> strAlarms.add(mContext.getString(R.string.alarm_soc_guodi1))
            7 -> strAlarms.add(mContext.getString(R.string.alarm_soc_guodi2))
            8 -> strAlarms.add(mContext.getString(R.string.alarm_yacha_guoda1))
            9 -> strAlarms.add(mContext.getString(R.string.alarm_yacha_guoda2))
            10 -> strAlarms.add(mContext.getString(R.string.alarm_wencha_guoda1))
            11 -> strAlarms.add(mContext.getString(R.string.alarm_wencha_guoda2))
            else -> {
            }
        }

        return strAlarms
    }

    private fun alarmInfoByNumber3(strState: String, iNumber: Int): ArrayList<String> {
        var iCount = iNumber + 1
        var strAlarms: ArrayList<String> = arrayListOf()

        if (strState.equals("0")) {
            return strAlarms
        }

        when (16 - iCount) {
            0 -> strAlarms.add(mContext.getString(R.string.alarm_chongmos_guowen))
            1 -> strAlarms.add(mContext.getString(R.string.alarm_fangmos_guowen))
            2 -> strAlarms.add(mContext.getString(R.string.alarm_chongmos_chuangan))
            3 -> strAlarms.add(mContext.getString(R.string.alarm_fangmos_chuangan))
            4 -> strAlarms.add(mContext.getString(R.string.alarm_chongmos_zhanlian))
            5 -> strAlarms.add(mContext.getString(R.string.alarm_fangmos_zhanlian))
            6 -> strAlarms.add(mContext.getString(R.string.alarm_chongmos_duanlu))
            7 -> strAlarms.add(mContext.getString(R.string.alarm_fangmos_duanlu))
            8 -> strAlarms.add(mContext.getString(R.string.alarm_afe_xinpian))
            9 -> strAlarms.add(mContext.getString(R.string.alarm_canji_diaoxian))
            10 -> strAlarms.add(mContext.getString(R.string.alarm_danwen_guzhang))
            11 -> strAlarms.add(mContext.getString(R.string.alarm_eeprom_guzhang))
            12 -> strAlarms.add(mContext.getString(R.string.alarm_rtc_guzhang))
            13 -> strAlarms.add(mContext.getString(R.string.alarm_yuchong_shibai))
            14 -> strAlarms.add(mContext.getString(R.string.alarm_zhengche_tongxun))
            15 -> strAlarms.add(mContext.getString(R.string.alarm_neiwang_tongxun))
            else -> {
            }
        }

        return strAlarms
    }


    private fun alarmInfoByNumber4(strState: String, iNumber: Int): ArrayList<String> {
        var iCount = iNumber + 1
        var strAlarms: ArrayList<String> = arrayListOf()

        if (strState.equals("0")) {
            return strAlarms
        }

        // Cases 10 to 15 add nothing, and case 7 adds the fixed text "Reserved" instead of a
        // string resource.
        when (16 - iCount) {
            0 -> strAlarms.add(mContext.getString(R.string.alarm_dianliu_mokuai))
            1 -> strAlarms.add(mContext.getString(R.string.alarm_neizongya_mokuai))
            2 -> strAlarms.add(mContext.getString(R.string.alarm_duanlu_baohu))
            3 -> strAlarms.add(mContext.getString(R.string.alarm_diya_jinchong))
            4 -> strAlarms.add(mContext.getString(R.string.alarm_gps_ruan_kaiguang))
            5 -> strAlarms.add(mContext.getString(R.string.alarm_chongdian_gui_lixiang))
            6 -> strAlarms.add(mContext.getString(R.string.alarm_reshikong))
            7 -> strAlarms.add("Reserved")
            8 -> strAlarms.add(mContext.getString(R.string.alarm_junhengmokuaitongxunguzhang))
            9 -> strAlarms.add(mContext.getString(R.string.alarm_jiunhengtiaojianbumanzu))
            else -> {
            }
        }

        return strAlarms
    }


    //获取安全码


    fun getSecurityCode(tag : Boolean){
        // Each call builds a new code dialog, so the isShowing check below is made on the fresh
        // instance. Confirming starts the firmware query with the entered code and keeps the code
        // in safetyCode, which BMSOTAResult later sends with the result.
        chaxuntag = tag
        areaSecurityCodeWindow = AreaSecurityCodeWindow(mContext, R.style.dialog_style,object : AreaSecurityCodeWindow.PeriodListener{
            override fun refreshListener(code: String) {
                getFirmwareInfo(code)
                safetyCode = code
            }

            override fun cancelListener() {

            }
        },getString(R.string.shuru_anquan_gujian))
        if (!areaSecurityCodeWindow.isShowing)areaSecurityCodeWindow.show()
    }

    //查询固件信息
    fun getFirmwareInfo(code:String){
        // The server is asked by SN when the stored SN passes Utils.SNCodeCheck, and otherwise by
        // MAC address. The MAC address is also used when the pack has no state entry.
        var omi_sn_code = ConnectTypeActivity.getInstance().nowSelectDevice.address
        if (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!=null){
            if (!Utils.SNCodeCheck(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sNCode))omi_sn_code = ConnectTypeActivity.getInstance().nowSelectDevice.address
            else omi_sn_code =  DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sNCode
        }

        HttpHelper.getInstance().getFirmwareInfo(DemoApplication.getInstance().language,code,omi_sn_code,object : HttpHelper.HttpCallBack{
            // On success, the result is kept in firmwareInfoResult for the download and both split
            // paths. On error, a toast shows the server text and a failed result is reported.
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                firmwareInfoResult = strResultInfo as FirmwareInfoResult
                showFirmwareInfo(firmwareInfoResult)
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                showToast(getString(R.string.chaxun_gujian_shibai)+strErrorInfo)
                BMSOTAResult(false)
            }

        })
    }

    fun showFirmwareInfo(firmwareInfoResult: FirmwareInfoResult) {
        areaSecurityCodeWindow.dismiss()
        // The size is shown in whole kilobytes by integer division, so 50000 bytes shows "48KB".
        // The download dialog opens only while no loading dialog is up. Its confirm shows the
        // loading dialog before downloading, so a second confirm does nothing.
        val fileSize=firmwareInfoResult.data.fileSize/1024
        areaDownloadFirmwareWindow = AreaDownloadFirmwareWindow(mContext,R.style.dialog_style,firmwareInfoResult.data.versions,"${fileSize}KB",object : AreaDownloadFirmwareWindow.PeriodListener{
            override fun confirmListener() {
                if (!loadingDialog.isShowing){
                    loadingDialog.show()
                    downloadFile()
                }
            }

            override fun cancelListener() {

            }

        })
        if (!loadingDialog.isShowing)areaDownloadFirmwareWindow!!.show()

    }


    fun downloadFile(){
        // Downloads to a file named after originFileName; fileSplit and analysisBinFile look for
        // that name under cacheDir. DownloadFileCallback receives this activity.
        HttpHelper.getInstance().onDownloadFirmware(this,firmwareInfoResult.data.originFileName,firmwareInfoResult.data.fileUrl,DownloadFileCallback(this))


    }


    fun BMSOTAResult(state: Boolean){
        // Makes the same SN-or-MAC choice as getFirmwareInfo and sends it with safetyCode, the
        // last code entered.
        var sncode:String = if (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!=null){
            if (!Utils.SNCodeCheck(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sNCode))ConnectTypeActivity.getInstance().nowSelectDevice.address
            else DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sNCode
        } else ConnectTypeActivity.getInstance().nowSelectDevice.address

        HttpHelper.getInstance().BMSOTAResult(DemoApplication.getInstance().language,sncode,safetyCode,BmsOtaResultCallback(this),state)
    }


    /**
     * s19文件拆包
     */
    fun fileSplit(){
        // Keeps only lines that start with "S3" in any case and sums the bytes of their text, so
        // the checksum covers the characters of each record, not decoded values. A line of just
        // "S3" adds 83 + 51 = 134, giving "00000086". The sum is an Int printed as its 32-bit
        // pattern. A missing file shows a toast and leaves the list empty and the step unchanged.
        OTADataList.clear()
        val s19File = File("${cacheDir.path}/"+firmwareInfoResult.data.originFileName)   //本地安装包的路径
        if (!s19File.exists()){
            showToast(getString(R.string.wenjian_bu_cunzai))
            return
        }
        var totalChecksum = 0
        val activity = Scanner(FileReader(s19File.path))
        while (activity.hasNextLine()) {

            val buffer = activity.nextLine()
            val cmd = buffer.take(2)
            if (cmd.equals("S3", ignoreCase = true)) {
                for (b in buffer.toByteArray()) {
                    totalChecksum += b
                }

                OTADataList.add(buffer)
            }
        }
        strFileCheckSum = String.format(Locale.ENGLISH, "%08X", totalChecksum)
        Log.e("LiveDataActivity","升级文件拆包完成，共"+OTADataList.size+"行，总的校验和："+strFileCheckSum+",fileSplit: s19File.path="+s19File.path)
        // Resets the row, the retry count and the step, then posts OTARetryRunnable at once with
        // sendDataType set to the check step.
        OTADataListRow = 0
        retrySum = 0
        sendDataType = SEND_TYPE_BOOT_CHECK
        mHandler.post(OTARetryRunnable)

    }


    /**
     * OTA指令组包：包头0xA5，命令0x40，包类型，数据长度（新设备的数据包为48字节，其余为8字节）
     */
    fun  OTASendDataOrder(number:Int) {
        // Frames are 13 bytes: 0xA5, 0x40, the step, payload length 8, eight payload bytes and a
        // checksum byte. Data frames for a new device are 53 bytes, with length 0x30 (48) and 48
        // payload bytes. sendOTADataInfo fills the last byte.
        var sendData = ByteArray(13)
        sendData[3] = 0x08
        /*************程序包头，包序，包类型***************/
        if (number == 0x04 && !oldDevice){
            sendData = ByteArray(53)
            sendData[3] = 0x30
        }
        sendData[0] = 0xA5.toByte()
        sendData[1] = 0x40
        sendData[2] = number.toByte()

        when (number) {
            SEND_TYPE_BOOT_REQUEST->{
                //请求进入升级模式
                for (index in 0..7) sendData[4 + index] = 0x00
                sendOTADataInfo(sendData)
            }
            SEND_TYPE_BOOT_CHECK->{
                //数据校验
                for (index in 0..3) sendData[4 + index] = strFileCheckSum.substring(index * 2, index * 2 + 2).toInt(16).toByte()
                for (index in 0..3) sendData[8 + index] = 0x00
                sendOTADataInfo(sendData)
            }
            SEND_TYPE_FLASH_CLEAR->{
                //清除存储
                for (index in 0..7) sendData[4 + index] = 0x00
                sendOTADataInfo(sendData)
            }
            SEND_TYPE_BOOT_DATA->{
                //数据发送
                sendFileDataByDevType(sendData)

            }
            SEND_TYPE_BOOT_FINISH->{
                //发送完成
                for (index in 0..7) sendData[4 + index] = 0x00
                sendOTADataInfo(sendData)
            }
        }
    }


    private fun sendFileDataByDevType(sendByteData: ByteArray) {
        // When no lines have been split, the first attempt restarts from the boot request after 1
        // second, so the boot reply runs fileSplit again. A second attempt closes the dialog, goes
        // idle and shows the failure dialog.
        if (OTADataList.size < 1) {
            if (!retryResolutionFile){
                mHandler.removeCallbacks(checkOTAStateRunnable)
                sendDataType = SEND_TYPE_BOOT_REQUEST
                retrySum = 0
                mHandler.removeCallbacks(OTARetryRunnable)
                mHandler.postDelayed(OTARetryRunnable, 1000)
                Log.e("LiveDataActivity", "sendFileDataByDevType: 文件还没有拆包，需要重新拆包")
                retryResolutionFile = true
            }else{
                if (loadingDialog.isShowing){
                    loadingDialog.dismiss()
                    mHandler.removeCallbacks(OTARetryRunnable)
                }
                sendDataType = SEND_TYPE_DEFAULT
                if (!BMSUpFail.isShowing)
                    BMSUpFail.show()
            }
            return
        }


        // OTADataListRow must be below OTADataList.size here; runUpdateStep switches to the finish
        // step as soon as the row reaches the size.
        val rowDataArray = OTADataList[OTADataListRow].toByteArray()
        Log.e("LiveDataActivity", "OTASendDataOrder: 发送升级包："+OTADataList[OTADataListRow]+"，第${OTADataListRow+1}行..." )

        //新版本设备一次发送48个字节，老版本设备每次发送8个字节
        if (!oldDevice) {
            val buff = ByteArray(48)
            System.arraycopy(rowDataArray, 0, buff, 0, rowDataArray.size)
            for (i in 0 until 48-rowDataArray.size){
                buff[rowDataArray.size+i] = 0
            }
            for (i in 0..47){
                sendByteData[i+4] = buff[i]
            }
            sendOTADataInfo(sendByteData)

        }else{
            // The row is cut into 8-byte pieces, with the last one zero-padded: a 44-byte row
            // gives 5 frames, the fifth holding 4 data bytes and 4 zeros. A background thread
            // sends them 50 ms apart. Every frame reuses sendByteData, which is checksummed and
            // handed to the link before the next piece overwrites it.
            var sendNumber = 0
            //对数据进行转化字节
            var maxCount = rowDataArray.size/8
            var yu = rowDataArray.size%8
            if (yu > 0){
                maxCount += 1
            }
            //开启线程，50ms再发下一个数据包
            object : Thread() {
                override fun run() {
                    super.run()
                    while (sendNumber<maxCount){
                        //读取8个字节的核心数据，数据中不够+0
                        val buff = ByteArray(8)
                        if (sendNumber == maxCount - 1 && yu >0){
                            System.arraycopy(rowDataArray, sendNumber*8 , buff,0,yu)
                            for (i in 0 until 8-yu){
                                buff[yu+i] = 0
                            }
                        }else{
                            System.arraycopy(rowDataArray, sendNumber*8 , buff,0,8)
                        }

                        for (i in 0..7){
                            sendByteData[i+4] = buff[i]
                        }
                        //发送数据
                        sendOTADataInfo(sendByteData)

                        sendNumber++
                        //睡眠50毫秒
                        sleep(50)
                    }
                }
            }.start()
        }
    }


    /**
     * 添加校验位字节发送升级数据
     */
    private fun sendOTADataInfo(sendByteData: ByteArray) {
        //前多少字节包含和
        val buff = ByteArray(sendByteData.size-1)
        //拷贝
        System.arraycopy(sendByteData,0,buff,0,buff.size)
        //和
        val sum = makeCheckSumByBytes(buff)
        //添加和
        sendByteData[sendByteData.size-1] = sum

        Log.e("LiveDataActivity", "OTASendDataOrder: " +"  转成字符串"+ BaseVolume.bytesToHexString(sendByteData))

        //获取已连接设备--蓝牙
        val deviceData = ConnectTypeActivity.getInstance().bleCombination
        //根据设备地址获取设备对象
        val bluetoothRegulate = deviceData[ConnectTypeActivity.getInstance().nowSelectDevice.address]
        //发送数据
        bluetoothRegulate?.startSendData(sendByteData)
    }

    /**
     * Adds the signed bytes and keeps the low 8 bits, which gives the same byte as the unsigned
     * sum mod 256. For A5 40 01 08 and eight zeros, the sum is -18 signed or 238 unsigned, and
     * both give 0xEE.
     */
    fun makeCheckSumByBytes(bytes: ByteArray): Byte {
        var checkSum = 0
        for (b in bytes) {
            checkSum += b.toInt()
        }
        return (checkSum % 256).toByte()
    }


    /**
     * 解析BMS升级回复
     */
    fun analysisBMSOTAReply(data:String):Boolean{
        // A failure shows hex characters 8 to 11 as the code and stops the retry only when the
        // loading dialog is up. It then goes idle, shows the failure dialog and reports the
        // failure to the server.
        val replyCode = data.substring(8,10).toInt(16)
        val state = when(replyCode){
            1 -> true
            else -> false
        }
        if (!state){
            val itemCode = data.substring(8,12)
            showToast("error,code："+itemCode)

            if (loadingDialog.isShowing){
                mHandler.removeCallbacks(OTARetryRunnable)
            }
            sendDataType = SEND_TYPE_DEFAULT
            if (!BMSUpFail.isShowing)
                BMSUpFail.show()
            BMSOTAResult(false)
        }
        return state
    }


    //设备激活后，上报基本信息给云端，只保存一次
    var sended = false
    /**
     * sended is set only by a successful upload, so a failed or skipped upload is tried again on
     * the next production-date reply. A missing state entry or an SN that fails Utils.SNCodeCheck
     * skips it silently.
     */
    fun sendSaveThing(){
        if (sended){
            return
        }
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address] == null){
            return
        }
        //激活前检验SN格式是否正确
        if (!Utils.SNCodeCheck(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getSNCode())){
            return
        }
        // Uploads the name, SN, MAC, application, MCU and machine versions, production time and
        // PID, with a final 0.
        HttpHelper.getInstance().SaveThing(DemoApplication.getInstance().language, ConnectTypeActivity.getInstance().nowSelectDevice.getNameLong(), DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getSNCode(), ConnectTypeActivity.getInstance().nowSelectDevice.address,
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getStrVersionByApplication(), DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getStrVersionByMCU(), DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getStrVersionByMachine(), DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getStrProductionTime(), ConnectTypeActivity.getInstance().nowSelectDevice.getPID(),0, object : HttpHelper.HttpCallBack{
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                Log.e("TAG", "onSuccess: 主动上报基本信息成功" )
                sended = true
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {

            }
        })
    }

    //上报一些其他信息
    var timeStamp = 0L
    /**
     * timeStamp is updated before the request, so even a failed upload waits three minutes: a call
     * 120 seconds after the last one returns early, and a call at 180 seconds goes out. Errors are
     * shown as a toast.
     */
    fun sendSaveThingInfo(){
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address] == null){
            return
        }
        //上报前检验SN格式是否正确
        if (!Utils.SNCodeCheck(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getSNCode())){
            return
        }

        //3分钟上报一次即可
        val currentMills = System.currentTimeMillis()
        if (currentMills-timeStamp < 60000*3){
            return
        }
        timeStamp = currentMills

        HttpHelper.getInstance().SaveThingInfo(DemoApplication.getInstance().language, DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getSNCode(),  DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address],object : HttpHelper.HttpCallBack{
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                showToast(strErrorInfo)
            }
        })
    }


    /**
     * Each call creates a new dialog, so its isShowing check is made on the fresh instance. The
     * entered address goes to sendXlsxFile.
     */
    fun sendEmailWindow(){
        sendEmailWindowHint = SendEmailWindowHint(this, R.style.dialog_style,getString(R.string.fason_youxiang),
            object : SendEmailWindowHint.PeriodListener {
                override fun refreshListener(email: String?) {
                    sendXlsxFile(email)
                }
            })
        if (sendEmailWindowHint!!.isShowing) return
        sendEmailWindowHint!!.show()
    }


    fun sendXlsxFile(str: String?) {
        // Writes a spreadsheet under cacheDir with a fixed file name and e-mails it, passing the
        // entered address for both address parameters.
        val sdf = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss")
        val strDate = sdf.format(Date())
        val dir = cacheDir
        val strPath = dir.path
        val file = File(strPath)
        if (!file.exists()) {
            file.mkdirs()
        }

        val strFileName = "/" + getString(R.string.shebei_shuju_jilu) + ".xlsx"
        val head = arrayOf(
            "DeviceName", getString(R.string.zong_ya), getString(R.string.dianliu_shuju), "SOC", // 电池电量
            getString(R.string.zuigao_danti_dianya), getString(R.string.zuidi_danti_dianya),
            getString(R.string.zuigao_danti_wendu), getString(R.string.zuidi_danti_wendu),  // 温度
            getString(R.string.chongfang_dian_zhuangtai), getString(R.string.eding_ronglian),  // 容量
            getString(R.string.dianchi_shengyu_ronglian), getString(R.string.dianchi_shulian),
            getString(R.string.dianchi_wendu_chuangan_qi_shulian), getString(R.string.dianchi_shiyon_xunhuan),
            getString(R.string.junhen_zhuangtai), getString(R.string.chondian_mos_zhuangtai),
            getString(R.string.fangdian_mos_zhuangtai), // MOS
            getString(R.string.ya_cha2),
            getString(R.string.gong_lv2),  // 功率
            getString(R.string.shengyu_licheng), getString(R.string.junhen_dianliu),  // 里程
            getString(R.string.dangti_dianchi_dianya), getString(R.string.dangti_dianchi_wendu),
            getString(R.string.guzhang_xinxi2)
        )
        val fileName = strPath + strFileName
        // The header has 24 columns, and getDataList returns 24 values in the same order. Adding
        // or moving a column means changing both.
        ExcelUtil.initExcel(fileName,null,null,getString(R.string.shishi_shuju_xiangqing),head,true)
        val dataList: List<String> = getDataList()
        ExcelUtil.writeObjListToExcel2(dataList,fileName,this,0)
        val mFileNameFujian = File(strPath+"/"+strFileName)
        val client = HttpHelper.getInstance()
        client.sendEmailFile(
            DemoApplication.getInstance().language,
            this,
            ConnectTypeActivity.getInstance().getString(R.string.shebei_shuju),
            ConnectTypeActivity.getInstance().getString(R.string.shebei_shuju_chakan_fujian),
            str,
            str,
            strFileName.substring(1),
            mFileNameFujian
        )
    }

    /**
     * Builds one row of 24 text values in header order from the selected pack's state; the entry
     * must exist or info!! throws. Current uses the same offset and correction factor as
     * updateUIByData.
     */
    private fun getDataList(): List<String> {
        val dataList: MutableList<String> = ArrayList()
        val hashMap = DataAnalysisHelper.getDeviceStateMap()
        val info = hashMap[ConnectTypeActivity.getInstance().nowSelectDevice.address] // DeviceWorkInfo对象
        dataList.add(ConnectTypeActivity.getInstance().nowSelectDevice.nameLong) //"DeviceName"
        var dv = info!!.contentByteArrayByReadRun[40] * 0.1
        dataList.add(String.format(Locale.ENGLISH, "%.1f", dv) + "V") //"总电压",
        var iDangtiDianya = ((info.contentByteArrayByReadRun[41] - 30000) * 0.1).toDouble()//电流  单位:A
        val maxDT =
            String.format(Locale.ENGLISH, "%.2f", info.contentByteArrayByReadSet[12] * 0.001f) // 最高单体电压 mV
        val minDT =
            String.format(Locale.ENGLISH, "%.2f", info.contentByteArrayByReadSet[14] * 0.001f) // 最低单体电压 mV
        if (maxDT == "3.71" && minDT == "2.71") {
            iDangtiDianya *= 3.472
        } else if (maxDT == "3.72" && minDT == "2.72") {
            iDangtiDianya *= 3.37
        }
        dataList.add(String.format(Locale.ENGLISH, "%.1f", iDangtiDianya) + "A")
        val fSOCData = info.contentByteArrayByReadRun[42] * 0.1f
        dataList.add(MiscUtil.getSOCData(fSOCData) + "%") // 电池电量",
        dataList.add(
            String.format(
                Locale.ENGLISH,
                "%.3f",
                info.contentByteArrayByReadRun[43] / 1000f
            ) + "V"
        ) //"最高单体电压",
        dataList.add(
            String.format(
                Locale.ENGLISH,
                "%.3f",
                info.contentByteArrayByReadRun[44] / 1000f
            ) + "V"
        ) //"最低单体电压",
        // Temperatures carry an offset of 40, so raw 65 gives "25℃".
        dataList.add((info.contentByteArrayByReadRun[45] - 40).toString() + "℃") //"最高单体温度",
        dataList.add((info.contentByteArrayByReadRun[46] - 40).toString() + "℃") //"最低单体温度",
        // 充放电状态
        var sStatus = ""
        // Status values 0, 1 and 2 get a text; any other value leaves the cell empty. The balance
        // and MOS columns below follow the same rule with 0 and 1.
        when (info.contentByteArrayByReadRun[47]) {
            0 -> sStatus = getString(R.string.jingzhi)
            1 -> sStatus = getString(R.string.chongdian)
            2 -> sStatus = getString(R.string.fangdian)
        }
        dataList.add(sStatus)
        val residualCapacityF = info.contentByteArrayByReadSet[0] / 10.0f
        // Raw 65535 (no reading) gives 6553.5 and is written as "--".
        if (residualCapacityF == 6553.5f) {
            dataList.add("--") //"额定容量",
        } else {
            dataList.add(String.format(Locale.ENGLISH, "%.1f", residualCapacityF) + "AH") //"额定容量",
        }
        dv = info.contentByteArrayByReadRun[48].toFloat() * 0.1
        dataList.add(String.format(Locale.ENGLISH, "%.1f", dv) + "AH") //"电池剩余容量",
        // 电池数量
        dataList.add("" + info.contentByteArrayByReadRun[49])
        // 电池温度传感器数量
        var nBatteryTemperArray: Int = info.contentByteArrayByReadRun[50]
        // Capped at 8 like the on-screen grid, and the temperature column below uses the capped
        // count.
        if (nBatteryTemperArray > 8) {
            nBatteryTemperArray = 8
        }
        dataList.add("" + nBatteryTemperArray)
        // 电池充放电累计循环次数
        dataList.add("" + info.contentByteArrayByReadRun[51])
        // 均衡状态
        var strStatus = ""
        when (info.contentByteArrayByReadRun[52]) {
            0 -> strStatus = getString(R.string.guangbi)
            1 -> strStatus = getString(R.string.kaiqi)
        }
        dataList.add(strStatus)
        // 充电MOS管状态
        strStatus = ""
        when (info.contentByteArrayByReadRun[53]) {
            0 -> strStatus = getString(R.string.guangbi)
            1 -> strStatus = getString(R.string.kaiqi)
        }
        dataList.add(strStatus)
        // 放电MOS管状态
        strStatus = ""
        when (info.contentByteArrayByReadRun[54]) {
            0 -> strStatus = getString(R.string.guangbi)
            1 -> strStatus = getString(R.string.kaiqi)
        }
        dataList.add(strStatus)
        val fCala = String.format(
            Locale.ENGLISH,
            "%.3f",
            info.contentByteArrayByReadRun[56] / 1000f
        ) //电压差
        dataList.add(fCala + "V")
        val fCalc = String.format(
            Locale.ENGLISH,
            "%.3f",
            info.contentByteArrayByReadRun[57] / 1000f
        )  //功率
        dataList.add(fCalc + "KW")
        // Mileage is hex in tenths: "03E8" is 1000, written as "100.000KM". When the hex text is
        // empty, both mileage and balance current are written as "0".
        if (!info.strLiChengHex.equals("", ignoreCase = true)) {
            val fLiCheng = String.format(
                Locale.ENGLISH,
                "%.3f",
                info.strLiChengHex.toInt(16) / 10f
            )  //里程
            dataList.add(fLiCheng + "KM")
            dataList.add(info.fJunHengDianLiu.toString() + "A")
        } else {
            dataList.add("0")
            dataList.add("0")
        }
        // 单节电池电压
        var nDangtiDianya = ""
        // Entries are joined with " , " and the last two characters are cut, which leaves a
        // trailing space: "3.300V , 3.310V , " becomes "3.300V , 3.310V ". With no cells, the
        // column is empty.
        for (i in 0 until info.contentByteArrayByReadRun[49]) {
            if (info.batteryVArray.size > i) { // 电压数组可能比电池数量短,不足部分补0.00V
                nDangtiDianya = nDangtiDianya + info.batteryVArray[i] + " , "
            } else {
                nDangtiDianya = nDangtiDianya + "0.00V , "
            }
        }
        if (nDangtiDianya.length > 2) {
            nDangtiDianya = nDangtiDianya.substring(0, nDangtiDianya.length - 2)
            dataList.add(nDangtiDianya)
        } else {
            dataList.add(nDangtiDianya)
        }
        // 单节电池温度
        var strTempture = ""
        for (i in 0 until nBatteryTemperArray) {
            strTempture = strTempture + info.batteryTemperArray[i] + " , "
        }
        if (strTempture.length > 2) {
            strTempture = strTempture.substring(0, strTempture.length - 2)
            dataList.add(strTempture)
        } else {
            dataList.add(strTempture)
        }
        // 故障信息
        var nGuZhangXinXi = ""
        for (value in alarmInfoList) {
            nGuZhangXinXi = nGuZhangXinXi + value + " , "
        }
        if (nGuZhangXinXi.length > 2) {
            nGuZhangXinXi = nGuZhangXinXi.substring(0, nGuZhangXinXi.length - 2)
            dataList.add(nGuZhangXinXi)
        } else {
            dataList.add(nGuZhangXinXi)
        }
        return dataList
    }

    @SuppressLint("SetTextI18n")
    fun checkBinFile(fileName: String): Boolean {
        if (fileName.length > 4) {
            val strExtend = fileName.substring(fileName.length - 4, fileName.length)
            return strExtend.equals(".bin", true)
        }
        return false
    }


    @SuppressLint("SetTextI18n")
    fun binFileOTAResult(id: String, result: String) {

        if (id.equals(BaseVolume.CMD_HEAD_WRITE_BIN_OTA_CHECK_STATE, true)) {
            //检查设备是否处于升级状态的处理
            Log.e("LiveDataActivity", "查询设备是否处于升级状态，0x0F05,回复：$result")

            // A state reply counts as the 0x55 form when the whole value is 0x5500 or its first
            // byte is 0x55, so "5500" and "5501" qualify and "AA00" does not. With the stored
            // upgrading flag "yes", both forms lead to the hint, except the other form with
            // chaxuntag set. Without the flag, the other form only stops the state probe. In every
            // case, isBinFileUp starts analysisBinFile.
            if (DemoApplication.getInstance().getValueBySharedPreferences("isbleotaing") == "yes") {

                if (result.toInt(16) != 0x5500 && result.substring(0, 2).toInt(16) != 0x0055) {

                    if (chaxuntag) {

                        if (!checkBMSOTAWindowHint.isShowing && !shengjitag) {
                            shengjitag = true
                        }

                    } else {

                        if (!checkBMSOTAWindowHint.isShowing && !shengjitag) {
                            checkBMSOTAWindowHint.show()
                            shengjitag = true
                        }
                    }
                } else {
                    if (!checkBMSOTAWindowHint.isShowing && !shengjitag) {
                        checkBMSOTAWindowHint.show()
                        shengjitag = true
                    }
                }
                if(isBinFileUp){
                    mHandler.removeCallbacks(checkOTAStateRunnable)
                    mHandler.removeCallbacks(runnableSendUpgradeOver)
                    analysisBinFile()
                }

            } else {
                if (result.toInt(16) != 0x5500 && result.substring(0, 2).toInt(16) != 0x0055) {
                    mHandler.removeCallbacks(checkOTAStateRunnable)
                } else {
                    if (!checkBMSOTAWindowHint.isShowing && !shengjitag) {
                        checkBMSOTAWindowHint.show()
                        shengjitag = true
                    }
                }
                if(isBinFileUp){
                    mHandler.removeCallbacks(checkOTAStateRunnable)
                    mHandler.removeCallbacks(runnableSendUpgradeOver)
                    analysisBinFile()
                }
            }

        } else if (id.equals(BaseVolume.CMD_HEAD_WRITE_BIN_OTA_UP_RESULT, true)) {
            //升级请求的处理
            Log.e("LiveDataActivity", "升级请求的处理，0x0F01,回复：$result")
            mHandler.removeCallbacks(runnableSendUpgradeOver)
            // A first byte of 0xAA accepts the request, shows 0% and starts packets from 0. Any
            // other value takes the error code from the second byte: "5507" gives 7.
            if (result.substring(0, 2).toInt(16) == 0xAA) {
                if (!loadingDialog.isShowing) {
                    loadingDialog.showAndMsg("0%")
                }
                sendOTAFileByBin(0)

            } else {
                val iErrorCode = Integer.parseInt(result.substring(2, 4), 16)
                updateResult(false, getFaileInfoByCode(iErrorCode))
            }
        } else if (id.equals(BaseVolume.CMD_HEAD_WRITE_BIN_OTA_SEND_FILE, true)) {
            //升级文件传输的处理
            Log.e("LiveDataActivity", "升级文件传输的处理，0x0F02,回复：$result")
            chonglianhouchaxun = false
            // Any first byte other than 0x55 advances to the next packet. Its position is
            // packet*0x100 as 4 bytes in hex, so packet 3 gives "00000300". After the last packet
            // the send timer sends the finish command.
            if(result.substring(0,2).toInt(16) != 0x0055){
                binFileSendNumber++
                if (binFileSendNumber >= fileList.size) return
                var blScale =
                    ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)
                val strPartIndex = "%08X".format(binFileSendNumber * 0x100)
                blScale?.startSendData(
                    CreateCtrDataHelper.getBinOTAData(
                        "0F02", "0083",
                        strPartIndex + bytesToHexString(
                            fileList[binFileSendNumber]
                        ) + getCRC(
                            bytesToHexString(fileList[binFileSendNumber])
                        )
                    )
                )
            }else{
                val iErrorCode = Integer.parseInt(result.substring(2, 4), 16)
                updateResult(false, getFaileInfoByCode(iErrorCode))
            }
        } else if (id.equals(BaseVolume.CMD_HEAD_WRITE_BIN_OTA_OVER, true)) {
            //升级完成的处理
            mHandler.removeCallbacks(runnableSendUpgradeOver)
            Log.e("LiveDataActivity", "升级完成的处理，0x0F03,回复：$result")
            // Success clears the stored upgrading flag and MainControlActivity's isOTAing, so
            // later state replies no longer treat the pack as mid-upgrade.
            if (result.substring(0, 2).toInt(16) == 0xAA) {
                DemoApplication.getInstance().saveValueBySharedPreferences("isbleotaing","no")
                MainControlActivity.getInstance().isOTAing = false
                chonglianhouchaxun = false
                updateResult(true, "升级成功！")

            } else {
                val iErrorCode = Integer.parseInt(result.substring(2, 4), 16)
                updateResult(false, getFaileInfoByCode(iErrorCode))

            }

        } else if (id.equals(BaseVolume.CMD_HEAD_WRITE_BIN_OTA_SEND_FILE_REPLY, true)) {
            Log.e(
                "LiveDataActivity", "升级文件传输过程中需要重发的的处理,0x0F04，回复：重发第" + Integer.parseInt(result, 16) + "包，位置：" + Integer.parseInt(
                    result,
                    16
                ) * 256 + "，Hex:" + result
            )
            // The result is the packet number in hex: "000A" asks for packet 10 onward, at byte
            // position 2560. sendOTAFileByBin restarts the paced sending from that packet.
            val sendPackageNo = Integer.parseInt(result, 16)
            sendOTAFileByBin(sendPackageNo)
        }

    }

    @SuppressLint("NewApi")
    private fun analysisBinFile() {


        // The file must carry a fixed 8-byte marker at an offset chosen by its size, with a 4-byte
        // version field 16 bytes before it. Sizes 45081 to 49176 check offset 45072 and read
        // 45056, larger files check 49168 and read 49152, and all others check 16400 and read
        // 16384. A file under 16408 bytes makes arraycopy throw; a missing marker shows a toast
        // and sends nothing.
        var fileByte = FileUtil.readFileStream(File(cacheDir.path + "/" + firmwareInfoResult.data!!.originFileName))
        var bArea = false
        var tempPN = ByteArray(4)
        if (fileByte.size in 45081..49176) {

            var templgDate = ByteArray(8)
            System.arraycopy(fileByte, 45072, templgDate, 0, 8)
            val strLgDate = bytesToHexString(templgDate)
            if (strLgDate.equals("415050494E544547", true)) {
                bArea = true
                System.arraycopy(fileByte, 45056, tempPN, 0, 4)
            } else {
                bArea = false
            }
        } else if (fileByte.size > 49176) {

            var templgDate = ByteArray(8)
            System.arraycopy(fileByte, 49168, templgDate, 0, 8)
            val strLgDate = bytesToHexString(templgDate)
            if (strLgDate.equals("415050494E544547", true)) {
                bArea = true
                System.arraycopy(fileByte, 49152, tempPN, 0, 4)
            } else {
                bArea = false
            }
        } else {
            var templgDate = ByteArray(8)
            System.arraycopy(fileByte, 16400, templgDate, 0, 8)
            val strLgDate = bytesToHexString(templgDate)
            if (strLgDate.equals("415050494E544547", true)) {
                bArea = true
                System.arraycopy(fileByte, 16384, tempPN, 0, 4)
            } else {
                bArea = false
            }
        }
        if (!bArea) {
            showToast(getString(R.string.shengji_wenjian_bu_hefa))
            return
        }
        readySendFileList(fileByte)

        // The request carries the checksum from NetworkUtils.SumCheck over the whole file,
        // followed by the version bytes. informUpgradeOver then repeats the request every 4
        // seconds until a 0F01 reply removes the loop or the loop ends.
        val killFFFeature = NetworkUtils.SumCheck(fileByte, 4)
        val strSumCheck = bytesToHexString(killFFFeature)
        val strPN = bytesToHexString(tempPN)

        Log.e("LiveDataActivity", "analysisBinFile: 文件名：" + firmwareInfoResult.data!!.originFileName + "," + "校验和：" + strSumCheck + ",MCU升级版本：" + strPN)
        strSendData = CreateCtrDataHelper.getBinOTAData("0F01", "0004", strSumCheck + strPN)
        strUpdateResult = "升级请求:"
        Log.e("LiveDataActivity", "发送升级请求，数据：$strSendData")
        informUpgradeOver()

    }

    @SuppressLint("NewApi")
    private fun readySendFileList(fileByte: ByteArray) {
        //拆包，每个包最后进行校验，计算校验和需要每个包
        fileList.clear()
        val fileSize = firmwareInfoResult.data!!.fileSize
        var packCount = fileSize / 256
        val iLastPackSize = fileSize % 256
        if (iLastPackSize > 0) {
            packCount++
        }
        for (i in 0 until packCount) {
            val packageContent = ByteArray(256)
            if (i == (packCount - 1) && iLastPackSize > 0) {
                System.arraycopy(fileByte, 256 * i, packageContent, 0, iLastPackSize)
                for (empIdx in iLastPackSize until 256) {
                    packageContent[empIdx] = hexStringToBytes("00")[0]
                }
            } else {
                System.arraycopy(fileByte, 256 * i, packageContent, 0, 256)
            }

            fileList.add(packageContent)
        }

        Log.e("LiveDataActivity", "analysisBinFile: 文件名：" + firmwareInfoResult.data!!.originFileName + "," + "大小：" + fileSize + ","
                + "共：" + fileList.size + "包," + "最后一包数据为：" + bytesToHexString(fileList[fileList.size - 1]))


    }

    @SuppressLint("NewApi")
    private fun sendOTAFileByBin(iStartCount: Int) {
        if (sendOTABinTime != null) {
            sendOTABinTime!!.cancel()
            sendOTABinTime = null
        }
        if (sendOTABinTime2 != null) {
            sendOTABinTime2!!.cancel()
            sendOTABinTime2 = null
        }

        if (iStartCount >= 0) {
            binFileSendNumber = iStartCount
            sendOTABinTime = Timer()
            sendOTABinTime?.schedule(SendOtaFileByBinTask(this), 450, 450)
        }

    }

    /**
     * Stops the packet pacing, then restarts the resend loop from count 0 with a single pending
     * copy.
     */
    internal fun informUpgradeOver() {
        sendOTAFileByBin(-1)
        mHandler.removeCallbacks(runnableSendUpgradeOver)
        iSendUpgradeOverCount = 0
        mHandler.post(runnableSendUpgradeOver)
    }

    private fun updateResult(isOK: Boolean, strMsg: String) {
        // Runs on the UI thread. It stops the resend loop and the packet timer, shows strMsg
        // unless chonglianhouchaxun is set, and restarts MainControlActivity's send timer.
        runOnUiThread(object : Runnable {

            override fun run() {
                mHandler.removeCallbacks(runnableSendUpgradeOver)
                sendOTAFileByBin(-1)
                if (!chonglianhouchaxun) {
                    loadingDialog!!.dismiss()
                    showToast(strMsg)
                }
                MainControlActivity.getInstance().startSendTimer(true)

            }

        })
    }

    /**
     * Codes 1 to 10 map to fixed texts; any other code comes back as its decimal text, so 12 gives
     * "12".
     */
    private fun getFaileInfoByCode(iCode: Int): String {
        var strCode = iCode.toString()
        when (iCode) {
            1 -> strCode = "帧数错误"
            2 -> strCode = "校验错误"
            3 -> strCode = "flash擦除失败"
            4 -> strCode = "数据错误"
            5 -> strCode = "flash program失败"
            6 -> strCode = "校验和"
            7 -> strCode = "mcu版本型号"
            8 -> strCode = "地址越界"
            9 -> strCode = "数据长度"
            0x0A -> strCode = "升级顺序"
            else -> {
            }
        }
        return strCode
    }


    private var isBackMain = false

    //当前设备在OTA过程中断开时，显示等待框并重新连接
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getEventMessage(messageWrap: MessageWrap) {
        // Connect events for the selected pack, and events for other addresses, pass through
        // without effect. A disconnect outside an upgrade is ignored too.
        if (messageWrap.msgCode.equals(ConnectTypeActivity.getInstance().nowSelectDevice.address, true)) {
            if (!messageWrap.blState) {
                if (MainControlActivity.getInstance().isOTAing) {
                    getMHandler().removeCallbacks(runnableSendUpgradeOver)
                    if (loadprogress == 0 && bletag == 0) {
                        if (!getLoadingDialog().isShowing()) {
                            getLoadingDialog().showAndMsg(getString(R.string.qing_shaohou))
                        }
                        startTimer()
                        reconnectble(  ConnectTypeActivity.getInstance().nowSelectDevice.address , true)
                    }

                }
            }
        }
    }
    fun reconnectble(mac:String , isconcect:Boolean){
        // Empties the whole bleCombination map before adding the new link, so links to any other
        // pack are removed from it. ReconnectOnConnectListener receives this activity and the
        // isconcect flag.
        val regulate = BluetoothRegulate(mac , getMContext(), ReconnectOnConnectListener(this, isconcect))
        ConnectTypeActivity.getInstance().bleCombination.clear()
        ConnectTypeActivity.getInstance().bleCombination[mac] = regulate

    }

    private fun startTimer() {
        tag = 0
        // A non-daemon timer ticks once per second starting now. The tick that reaches 30 cancels
        // it, so it runs about 30 seconds and does nothing but count.
        timer = kotlin.concurrent.timer("", false, 0, 1000) {
            Log.d("MainActivity", "得瑟中。。。")
            tag++
            if (tag == 30) {
                stopTimer()
            }
        }
    }

    private fun stopTimer() {
        // timer is lateinit, so stopTimer throws if startTimer has never run.
        timer.cancel()
        Log.d("MainActivity", "醒醒！！！")
    }


    override fun onDestroy() {
        super.onDestroy()
        // Removes every runnable this class posts and cancels the packet timer and the countdown.
        // It then clears the stored SN of the selected pack in the shared state map.
        unregisterReceiver(broadcastReceiver)
        EventBus.getDefault().unregister(this)
        getMHandler().removeCallbacks(historyTimeOut)
        getMHandler().removeCallbacks(OTARetryRunnable)
        getMHandler().removeCallbacks(checkOTAStateRunnable)
        getMHandler().removeCallbacks(checkDateManufactureAndSNCodeRunnable)

        getMHandler().removeCallbacks(runnableSendUpgradeOver)

        areaCountDownWindow.dismiss()
        sendOTABinTime?.cancel()
        sendOTABinTime = null

        if (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address] != null
            && DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sNCode.length > 1) {
            DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sNCode = ""
        }
    }

}
