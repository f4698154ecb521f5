/*
 * Reads and writes the settings registers of the selected battery device over the BLE connection
 * that ConnectTypeActivity.getInstance().bleCombination stores under the selected device's
 * address, using five ViewPager pages. A set button reads its EditText and scales the number into
 * an integer register value. checkSetContent checks the range, checkedPwd asks for the control
 * password when needed, and sendDataByValue records the pending write and sends it. Replies arrive
 * as broadcasts for the actions in bindReceiver and as EventBus events. checkSetTheResult compares
 * the value read back with sendValue and shows success or failure, and the updatePageNByData
 * methods redraw each page from DataAnalysisHelper's device state. Page five also writes the
 * protocol and communication-mode pair at 0xd1, renames the device, reads history and runs a
 * firmware update through GetOTAAddrThread and SendOTAFileThread, which report to handler by
 * message codes.
 */
package bluetooth.NEWBLE

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewPager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import bluetooth.adapter.MyPagerAdapter
import bluetooth.adapter.SelectTypeAdapter
import bluetooth.circleprogress.utils.MiscUtil
import bluetooth.data.MessgageouerEvent
import bluetooth.otaHelp.GetOTAAddrThread
import bluetooth.otaHelp.SendOTAFileThread
import bluetooth.otaHelp.WriterOperation
import bluetooth.view.AddMenuWindowDialog
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.AreaCountDownWindow
import bluetooth.view.CheckPwdDialog
import bluetooth.view.CustomSpinner
import bluetooth.view.SendEmailWindowHint
import alterio.BaseActivity

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.junhengbao.R as JunhengbaoR
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.DianchileixingEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import util.Utils
import java.io.File
import java.util.ArrayList
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds the page views and the pending-write state for one device, which it looks up by
 * ConnectTypeActivity.getInstance().nowSelectDevice.address on each access. If the selection
 * changes while the screen is open, later reads and writes go to the newly selected device.
 */
class SetValueActivity : BaseActivity() {


    //ViewPager标签页
    /**
     * view1 to view5 are inflated by initUI, so they must be assigned before the other init steps
     * or the first access throws.
     */
    private lateinit var view1: View
    lateinit var view2: View
    lateinit var view3: View
    private lateinit var view4: View
    lateinit var view5: View
    /**
     * Created on the first call to sureCtrAction and reused after that, so each later confirmation
     * only replaces the text and listener of the same dialog.
     */
    lateinit var areaAddWindowHint2: AreaAddWindowHint
    private var sendEmailWindowHint: SendEmailWindowHint? = null
    /**
     * True while the firmware file is being sent; startSendFile sets it and the finish message to
     * handler clears it.
     */
    var isSendOTAFile = false
    /**
     * Computed once in initUI5 from the device version string. When true, a click on rlVersions
     * sends the firmware bundled in assets instead of opening OTAUPdate.
     */
    var needOTA = false
    /**
     * Both thread references are set during an update and cleared to null on the finish message;
     * onDestroy stops whichever one is still set.
     */
    var getOTAAddrThread: GetOTAAddrThread? = null
    var sendOTAAddrThread: SendOTAFileThread? = null
    /**
     * Each flag records whether the last button release opened its popup. The next ACTION_UP then
     * closes the popup instead of opening it, and picking an item resets the flag to false.
     */
    var isProtocolTypeSecondClick = false
    var isCommunicationModeSecondClick = false

    /**
     * Assigned only when the startOTA dialog is confirmed. startSendFile reads it, so the file
     * send must come after that confirmation or the lateinit access throws.
     */
    private lateinit var woperation: WriterOperation

    /**
     * Filled from string-array resources in initUI5. The position of the chosen entry is the
     * number setxieyi writes, so the resource order defines the values sent to the device.
     */
    lateinit var communicationModeArray: Array<String>
    lateinit var protocolTypeArray: Array<String>
    /**
     * These four lists share tab order 0 to 4, so a page index from pageChange picks the matching
     * page, title, underline and title background.
     */
    private var pagerList = ArrayList<View>()
    private var titleList = ArrayList<TextView>()
    private var titleRelativeList = ArrayList<RelativeLayout>()
    private var lineList = ArrayList<TextView>()
    //viewPager的处于的位置
    private var iNowSelectPager = 0
    /**
     * Subtracted from a register number before indexing contentByteArrayByReadSet in this class;
     * for example, register 167 is index 39.
     */
    private val iStartLication = 0x80

    /**
     * Created in onCreate; in this class it is only dismissed, in onDestroy.
     */
    lateinit var areaCountDownWindow: AreaCountDownWindow
    /**
     * A hint text with a 12 dp absolute size span. onCreate builds it before initUI2 to initUI4
     * copy it into their EditText hints.
     */
    private lateinit var ss: SpannableString
    /**
     * Counts the reads sent by D7Runnable; once it reaches 3 the runnable sends nothing more.
     */
    var D7SendSum = 0

    //关于协议类型与通信模式切换

    //协议类型切换
    private val protocolTypeData  = ArrayList<String>()
    /**
     * Adapters for the two CustomSpinners on page five, created in
     * communicationModeProtocolTypeInit after their lists are filled.
     */
    private var selectProtocolTypeAdapter: SelectTypeAdapter? = null
    //通信模式切换
    private val communicationModeData  = ArrayList<String>()
    private var selectCommunicationModeAdapter: SelectTypeAdapter? = null
    /**
     * Value of the intent extra "tag". When true, the screen opens on page index 1 instead of 0.
     */
    private var typetag = false


    //顶部标签界面切换监听事件
    private val pageChange = object : ViewPager.OnPageChangeListener {

        //有选择页面时,切换标签颜色
        override fun onPageSelected(arg0: Int) {
            // Marks the selected tab. All five titles, underlines and backgrounds are reset first
            // and only then is the one at arg0 highlighted, so exactly one tab looks selected.
            // arg0 must be below 5, the size of each list.
            Log.e("界面切换", " 界面选择：" + arg0)
            iNowSelectPager = arg0
            //还原所有标签的颜色
            for (view in titleList) {
                view.setTextColor(mContext.resources.getColor(R.color.edit_border_color))
            }
            for (view in lineList) {
                view.setBackgroundColor(mContext.resources.getColor(R.color.transparent_background))
            }
            for (view in titleRelativeList) {
                view.background = null
            }
            // 设置选中标签的颜色
            titleList[arg0].setTextColor(mContext.resources.getColor(R.color.color_white))
            lineList[arg0].setBackgroundColor(mContext.resources.getColor(R.color.color_white))
            titleRelativeList[arg0].background = mContext.resources.getDrawable(R.drawable.shape_title_top_radio_select_bg)
        }

        override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

        override fun onPageScrollStateChanged(arg0: Int) {
        }
    }

    //设置按钮点击事件
    private val onSetClickListener1 = View.OnClickListener { v ->
        val iLocation = v?.tag.toString().toInt(16)
        // The clicked view's tag must be a hex string; it is parsed base 16 as the register
        // address to write. Each branch reads the EditText paired with its button and scales the
        // number to integer units.
        var value  = 0
        when(v?.id){
            JunhengbaoR.id.tvDanGuoS1 ->            {
                val eValue = findViewById<EditText>(R.id.tvDanGuoE1).text.toString()
                // An empty field ends the click with no toast and no write.
                if(eValue == ""){
                    return@OnClickListener
                }
                // Thousandths: typing 3.65 gives 3650. toInt truncates toward zero, so digits past
                // the third decimal are dropped; for example, 3.6557 gives 3655.
                value = (eValue.toFloat() * 1000).toInt()
            }

            JunhengbaoR.id.tvDanQianS1 -> {
                val eValue = findViewById<EditText>(R.id.tvDanQianE1).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1000).toInt()
            }

            JunhengbaoR.id.tvZongGuoS1 -> {
                val eValue = findViewById<EditText>(R.id.tvZongGuoE1).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                // Tenths: typing 54.6 gives 546.
                value = (eValue.toFloat() * 10).toInt()
            }

            JunhengbaoR.id.tvZongQianS1 -> {
                val eValue = findViewById<EditText>(R.id.tvZongQianE1).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 10).toInt()
            }

                    JunhengbaoR.id.tvYaChaS1 -> {
                val eValue = findViewById<EditText>(R.id.tvYaChaE1).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1000).toInt()
            }

            JunhengbaoR.id.tvChongGuoS1 -> {
                val eValue = findViewById<EditText>(R.id.tvChongGuoE1).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                // Stored as 3000 minus the entry, in tenths: 50 gives (3000 - 50) * 10 = 29500.
                // updatePage1ByData turns that back into |29500 * 0.1 - 3000| = 50.00A. An entry
                // above 3000 makes the value negative, and checkSetContent rejects it.
                value = ((3000 - eValue.toFloat()) * 10).toInt()
            }

            JunhengbaoR.id.tvFangGuoS1 -> {
                val eValue = findViewById<EditText>(R.id.tvFangGuoE1).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                // Stored as 3000 plus the entry, in tenths: 50 gives 30500, which is shown again
                // as 50.00A. The 0..65535 check allows entries from -3000 up to 3553.5.
                value = ((3000 + eValue.toFloat()) * 10).toInt()
            }
        }
        // Only values inside 0..65535 go on to the password step, which ends in sendDataByValue.
        if (checkSetContent(value)) {
            checkedPwd(iLocation, value ,v!!)
        }
    }

    //设置按钮点击事件
    private val onSetClickListener2 = View.OnClickListener { v ->
        val iLocation = v?.tag.toString().toInt(16)
        // Page two uses the same flow: the tag is parsed as a hex address, the field is scaled,
        // and an empty field is ignored.
        var value  = 0
        when(v?.id) {
            JunhengbaoR.id.tvERongS2 -> {
                val eValue = findViewById<EditText>(R.id.tvERongE2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 10).toInt()
            }

            JunhengbaoR.id.tvDanJiS2 -> {
                val eValue = findViewById<EditText>(R.id.tvDanJiE2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1000).toInt()
            }

            JunhengbaoR.id.tvXiuDengS2 -> {
                val eValue = findViewById<EditText>(R.id.tvXiuDengE2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                // Whole units: toInt drops any fraction, so 12.9 sends 12.
                value = (eValue.toFloat() * 1).toInt()
            }

            JunhengbaoR.id.tvSOCS2 -> {
                val eValue = findViewById<EditText>(R.id.tvSOCE2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                // SOC is the only field on this page with an upper bound checked before scaling.
                // An entry of 100 becomes 1000 tenths; anything above 100 shows the 0~100 prompt
                // and sends nothing.
                if (eValue.toFloat() > 100) {
                    showToast(getString(R.string.qing_shuru) + ":0~100")
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 10).toInt()
            }

            JunhengbaoR.id.tvJunYaS2 -> {
                val eValue = findViewById<EditText>(R.id.tvJunYaE2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1000).toInt()
            }

            JunhengbaoR.id.tvJunChaS2 -> {
                val eValue = findViewById<EditText>(R.id.tvJunChaE2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1000).toInt()
            }

            JunhengbaoR.id.tvCaiDan1S2 -> {
                val eValue = findViewById<EditText>(R.id.tvCaiDan1E2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1).toInt()
            }

            JunhengbaoR.id.tvCaiDan2S2 -> {
                val eValue = findViewById<EditText>(R.id.tvCaiDan2E2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1).toInt()
            }

            JunhengbaoR.id.tvCaiDan3S2 -> {
                val eValue = findViewById<EditText>(R.id.tvCaiDan3E2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1).toInt()
            }

            JunhengbaoR.id.tvshijirongliangS2 -> {
                val eValue = findViewById<EditText>(R.id.tvshijirongliangE2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                // Thousandths: 50 gives 50000. This branch calls checkedPwd itself and returns, so
                // checkSetContent below is not applied to it.
                value = (eValue.toFloat() * 1000).toInt()

                checkedPwd(iLocation, value ,v!!)
                return@OnClickListener;
            }
        }

    // TODO 是否需要判断最小值
        if (checkSetContent(value)) {
            checkedPwd(iLocation, value ,v!!)
        }
    }

    //设置按钮点击事件
    private val onSetClickListener3 = View.OnClickListener { v ->
        val iLocation = v?.tag.toString().toInt(16)

        // Page three sends every field in whole units. The typed number is truncated to an integer
        // and written to the hex address in the button's tag.
        var value  = 0

        when(v?.id){
            JunhengbaoR.id.tvCaiDanS3 ->{
                val  eValue = findViewById<EditText>(R.id.tvCaiDanE3).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1).toInt()
            }
            JunhengbaoR.id.tvCaiDan1S3 ->{
                val eValue = findViewById<EditText>(R.id.tvCaiDan1E3).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1).toInt()
            }
            JunhengbaoR.id.tvCaiDan2S3 ->{
                val eValue = findViewById<EditText>(R.id.tvCaiDan2E3).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1).toInt()
            }
            JunhengbaoR.id.tvCaiDan3S3 ->{
                val eValue = findViewById<EditText>(R.id.tvCaiDan3E3).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1).toInt()
            }
            JunhengbaoR.id.tvCaiWen1S3 ->{
                val eValue = findViewById<EditText>(R.id.tvCaiWen1E3).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1).toInt()
            }
            JunhengbaoR.id.tvCaiWen2S3 ->{
                val eValue = findViewById<EditText>(R.id.tvCaiWen2E3).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1).toInt()
            }
            JunhengbaoR.id.tvCaiWen3S3 ->{
                val eValue = findViewById<EditText>(R.id.tvCaiWen3E3).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() * 1).toInt()
            }
        }


        // TODO 是否需要判断最小值
        if (checkSetContent(value)) {
            checkedPwd(iLocation, value ,v!!)
        }
    }


    //设置按钮点击事件
    private val onSetClickListener4 = View.OnClickListener { v ->
        val iLocation = v?.tag.toString().toInt(16)
        // Page four holds temperatures. Most fields are stored with a +40 offset, so
        // checkSetContent's lower bound of 0 makes -40 the lowest entry accepted.
        var value = 0


        when(v?.id){
            JunhengbaoR.id.tvChongGaoS4 ->{
                   val eValue   =    findViewById<EditText>(R.id.tvChongGaoE4).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                // Offset encoding: 25 is sent as 65, and updatePage4ByData shows 65 - 40 = 25℃. An
                // entry of -10 is sent as 30.
                value = (eValue.toFloat() + 40).toInt()
            }
            JunhengbaoR.id.tvChongDiS4->{
                val eValue = findViewById<EditText>(R.id.tvChongDiE4).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() + 40).toInt()
            }
            JunhengbaoR.id.tvFangGaoS4 ->{
                val eValue = findViewById<EditText>(R.id.tvFangGaoE4).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() + 40).toInt()
            }
            JunhengbaoR.id.tvFangDiS4 ->{
                val eValue = findViewById<EditText>(R.id.tvFangDiE4).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                value = (eValue.toFloat() + 40).toInt()
            }
                JunhengbaoR.id.tvWenChaS4 ->{
                val eValue =   findViewById<EditText>(R.id.tvWenChaE4).text.toString()
                    if(eValue == ""){
                        return@OnClickListener
                    }
                    // The temperature difference is sent without the offset, the same way
                    // updatePage4ByData shows it.
                    value = (eValue.toFloat() * 1).toInt()
            }
                JunhengbaoR.id.tvGongWenS4 ->{
                    val eValue =  findViewById<EditText>(R.id.tvGongWenE4).text.toString()
                    if(eValue == ""){
                        return@OnClickListener
                    }
                    value = (eValue.toFloat() + 40).toInt()
            }
                JunhengbaoR.id.tvWenDuCaiJiS4 ->{
                    val eValue =   findViewById<EditText>(R.id.tvWenDuCaiJiE4).text.toString()
                    if(eValue == ""){
                        return@OnClickListener
                    }
                    // Sent as a plain whole number with no offset.
                    value = (eValue.toFloat() * 1).toInt()
            }
        }

        if (checkSetContent(value)) {
            checkedPwd(iLocation, value ,v!!)
        }
    }


    // 重启和柜灵设置共用的点击监听
    private val onSetClickListener5: View.OnClickListener = DeviceCommandClickListener(this)


    /**
     * The what codes handler understands: 111 for a progress percent, 222 for update finished, 333
     * for log text and 444 for the send-file start.
     */
    private val iUpdateLog = 111
    private val iUpdateStop = 222

    private val iRecvLog = 333
    private val iSendFile = 444


    /**
     * Registered for the actions listed in bindReceiver and unregistered in onDestroy.
     */
    private var broadcastReceiver: BroadcastReceiver = SetValueBroadcastReceiver(this)
    /**
     * Receives progress from the firmware threads. 111 shows obj plus a percent sign in the
     * loading dialog, 222 ends the transfer, 333 shows obj as text, and 444 starts the file send.
     * The Handler is created along with the activity, so it runs on the main thread's looper.
     */
    val handler = object : Handler() {
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            val iFlag = msg.what
            if (iFlag == iUpdateLog) {

                loadingDialog.showAndMsg(msg.obj.toString() + "%")


            } else if (iFlag == iUpdateStop) {

                // On the finish message, the update flag on MainControlActivity is set, both
                // thread references are dropped, and OTASucceedRunnable runs 5 s later. onDestroy
                // cancels that runnable if the screen closes first.
                MainControlActivity.getInstance().isOTAing = true

                isSendOTAFile = false
                //OTA的传输结束    可以重新读取数据
                getOTAAddrThread = null
                sendOTAAddrThread = null
                Log.e("TAG", "dispatchMessage: 222" + msg.obj.toString())

                OTASucceedHandler.postDelayed(OTASucceedRunnable, 5000)

            } else if (iFlag == iRecvLog) {
                val msgStr = msg.obj.toString()
                Log.e("TAG", "dispatchMessage: 333" + msgStr)
                loadingDialog.showAndMsg(msgStr)
            } else if (iFlag == iSendFile) {
                // obj must hold a decimal integer; it becomes the start address that startSendFile
                // passes to SendOTAFileThread.
                val iStartAddr = msg.obj.toString().toInt()
                startSendFile(iStartAddr)
            }
        }
    }



    /**
     * A separate Handler for the post-update runnable, so onDestroy can cancel it on its own.
     */
    private var OTASucceedHandler = Handler()
    private var OTASucceedRunnable: Runnable = OTASucceedRunnableTask(this)

    /**
     * 判断历史是否超时
     */
    var historyTimeOut: Runnable = HistoryTimeOutTask(this)


    /**
     * Sends a one-register read of 0xD7 up to three times, one second apart. Runs one to three
     * send the read and increment D7SendSum; the fourth run finds the count at 3 and stops
     * rescheduling. The D7 flag in DataAnalysisHelper is set before each read.
     */
    var D7Runnable: Runnable = object : Runnable {
        override fun run() {

            if (D7SendSum < 3) {

                DataAnalysisHelper.setD7(true)
                val D7data = CreateCtrDataHelper.getReadDataByLocNumber(0xD7, 1)

                Log.e("SetValieActivity", "run: 查询强启:" + D7data)
                val bleCombination = ConnectTypeActivity.getInstance().bleCombination
                val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                // When no connection is stored for the selected address the send is skipped, but
                // the retry is still scheduled and counted.
                if (bleCombination.get(nowSelectDevice.address) != null) {
                    bleCombination.get(nowSelectDevice.address)!!.startSendData(D7data)

                }
                handler.postDelayed(this, 1000)
                D7SendSum++

            }

        }

    }

    /**
     * D8Runnable, D1D2Runnable and xieyiRunnable are cancelled in onDestroy: D1D2Runnable on
     * mHandler and the other two on handler.
     */
    var D8Runnable: Runnable = D8RunnableTask()


    var shijiRunnable: Runnable = ShijiRunnableTask()

    var D1D2Runnable: Runnable = D1D2RunnableTask()
    var xieyiRunnable: Runnable = ReadXieyiRunnable()
    /**
     * Posted on handler 8 s after a write or a protocol read starts. onReceiveMessageInfo and
     * checkSetTheResult remove it when the reply comes.
     */
    var setOutTimeRunnable: Runnable = SetOutTimeRunnable(this)


    /**
     * checkSetTheResult posts this again 1 s after each finished write; the work itself is moved
     * onto the UI thread.
     */
    var timeRunnable: Runnable = object : Runnable {
        override fun run() {
            runOnUiThread(TimeRunnableRunTask())

        }

    }

    /**
     * Order matters here. iNowSelectPager and ss are set first because initUI and initUI2 to
     * initUI4 read them. The receiver is registered before the first read is sent, so that read's
     * reply broadcast can be received.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_value)
        EventBus.getDefault().register(this)
        // The extra picks the start page: true opens page 1, and false or a missing extra opens
        // page 0.
        typetag = intent.getBooleanExtra("tag", false)

        if(typetag){
            iNowSelectPager = 1
        } else {
            iNowSelectPager = 0
        }
        //给需要调整的TextView设置SpannableString

        val span = AbsoluteSizeSpan(12, true)
        ss = SpannableString(getString(R.string.qing_shuru))
        ss.setSpan(span, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        areaCountDownWindow = AreaCountDownWindow(this, R.style.dialog_style, 0)

        initUI()
        initUI1()
        initUI2()
        initUI3()
        initUI4()
        initUI5()
        communicationModeProtocolTypeInit()

        bindReceiver()

        // First read: two registers at 0xd1, the communication-mode and protocol-type pair that
        // setxieyi writes. Nothing is sent when no connection is stored for the address.
        val readDataByLocNumber = CreateCtrDataHelper.getReadDataByLocNumber(0xd1, 2)
        val bleCombination = ConnectTypeActivity.getInstance().bleCombination
        val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
        val regulate = bleCombination[nowSelectDevice.address]
        regulate?.startSendData(readDataByLocNumber)


    }

    /**
     * Builds one filter for settings replies, update, protocol reads, rename, history,
     * force-start, heating, password, balancer and the 8110/8103 command actions. The receiver is
     * registered on mContext and removed in onDestroy.
     */
    private fun bindReceiver(){
        val intentFilter = IntentFilter()
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO")
        intentFilter.addAction("BROADCAST_OTA")
        intentFilter.addAction("BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE")//读取模式
        intentFilter.addAction("BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE")
        intentFilter.addAction("BROADCAST_SEND_CHANGE_NAME")//修改名称
        intentFilter.addAction("BROADCAST_READ_HISTORY_REPLY")

        intentFilter.addAction("BROADCAST_READ_FORCESTART_AND_CALEFACTION")
        intentFilter.addAction("BROADCAST_READ_FORCESTART")//强启读取应答
        intentFilter.addAction("BROADCAST_READ_CALEFACTION")//加热读取应答
        intentFilter.addAction("BROADCAST_WRITE_FORCESTART")
        intentFilter.addAction("BROADCAST_WRITE_CALEFACTION")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_PWD")
        intentFilter.addAction("BROADCAST_BMS_WRITE_DATA")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET")

        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO")
        intentFilter.addAction("CMD_HEAD_WRITE_8110_ACTION")

        intentFilter.addAction("CMD_HEAD_READ_8103_ACTION")
        // From targetSdk 34 a receiver needs an export flag, which exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            mContext.registerReceiver(broadcastReceiver,intentFilter)
        }
    }

    /**
     * Collects the tab views in order 1 to 5, inflates the five pages and attaches them to the
     * ViewPager. The pager starts at iNowSelectPager, so onCreate must set that value first.
     */
    private fun initUI() {
        titleList.add(findViewById(R.id.tvTitle1))
        titleList.add(findViewById(R.id.tvTitle2))
        titleList.add(findViewById(R.id.tvTitle3))
        titleList.add(findViewById(R.id.tvTitle4))
        titleList.add(findViewById(R.id.tvTitle5))

        lineList.add(findViewById(R.id.line1))
        lineList.add(findViewById(R.id.line2))
        lineList.add(findViewById(R.id.line3))
        lineList.add(findViewById(R.id.line4))
        lineList.add(findViewById(R.id.line5))


        titleRelativeList.add(findViewById(R.id.title_relative1))
        titleRelativeList.add(findViewById(R.id.title_relative2))
        titleRelativeList.add(findViewById(R.id.title_relative3))
        titleRelativeList.add(findViewById(R.id.title_relative4))
        titleRelativeList.add(findViewById(R.id.title_relative5))

        // Inflated without a parent and passed to MyPagerAdapter in the same order, so the index
        // in pagerList equals the tab index.
        view1 = layoutInflater.inflate(R.layout.pager_1, null)
        view2 = layoutInflater.inflate(R.layout.pager_2, null)
        view3 = layoutInflater.inflate(R.layout.pager_3, null)
        view4 = layoutInflater.inflate(R.layout.pager_4, null)
        view5 = layoutInflater.inflate(R.layout.pager_5, null)

        pagerList.add(view1)
        pagerList.add(view2)
        pagerList.add(view3)
        pagerList.add(view4)
        pagerList.add(view5)

        findViewById<ViewPager>(R.id.viewPager).adapter = MyPagerAdapter(pagerList)

        findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(pageChange)
        findViewById<ViewPager>(R.id.viewPager).currentItem = iNowSelectPager

        // 标题的tag即对应页码
        for (view in titleList) {
            view.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    // The title's tag must be a decimal page number from 0 to 4. Clicking a title
                    // switches the pager, and pageChange then restyles the tabs.
                    val pager: Int = v.tag.toString().toInt()
                    findViewById<ViewPager>(R.id.viewPager).currentItem = pager
                }
            })
        }

    }

    /**
     * Binds the seven set buttons of page one to one listener, which decides what to do by the
     * view id.
     */
    private fun initUI1() {//单过压等设置按钮

        view1.findViewById<TextView>(R.id.tvDanGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvDanQianS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvZongGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvZongQianS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvYaChaS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvChongGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvFangGuoS1).setOnClickListener(onSetClickListener1)
    }

    /**
     * Changes page two's rows only when the device's work model is 0x01 and its LiZu flag is
     * false. The XiuDengRen layout takes priority over the Danji layout, and when neither can be
     * shown nothing changes. The clicked view must be an ImageView, because its picture is swapped
     * to match the layout.
     */
    private inner class SelectDianChiClickListener : View.OnClickListener {
        override fun onClick(p0: View?) {
            val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
            val deviceStateBean = DataAnalysisHelper.getDeviceStateMap().get(nowSelectDevice.address)
            if (deviceStateBean!!.getWorkModel() == 0x01&&deviceStateBean.isLiZuFlag() == false)
            {
                    if (deviceStateBean.canShouldShowXiuDengRen())
                {
                    view2.findViewById<View>(R.id.trLiZu).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trLiqiMi).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trXiuDengRen).setVisibility(View.VISIBLE);
                    view2.findViewById<View>(R.id.trSCO).setVisibility(View.VISIBLE);
                    view2.findViewById<View>(R.id.trCaiDan1).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trDanji).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trCaiDan2).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trCaiDan3).setVisibility(View.GONE);
                    (p0 as ImageView).setImageResource(R.mipmap.dianchi_xiudeng)
                } else
                    if (deviceStateBean.canShouldShowDanji())
                {
                    // The Danji layout leaves only the Danji row visible among these eight rows.
                    view2.findViewById<View>(R.id.trLiZu).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trLiqiMi).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trXiuDengRen).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trSCO).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trCaiDan1).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trDanji).setVisibility(View.VISIBLE);
                    view2.findViewById<View>(R.id.trCaiDan2).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trCaiDan3).setVisibility(View.GONE);
                    (p0 as ImageView).setImageResource(R.mipmap.dianchi_danji);
                }
            }
        }

    }

    /**
     * Binds page two's battery picture and set buttons, then copies the small hint into each
     * input.
     */
    private fun initUI2(){
        view2.findViewById<ImageView>(R.id.tvSelectDianChi).setOnClickListener(SelectDianChiClickListener())
        view2.findViewById<TextView>(R.id.tvERongS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvDanJiS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvXiuDengS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvSOCS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvJunYaS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvJunChaS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvCaiDan1S2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvCaiDan2S2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvCaiDan3S2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvshijirongliangS2).setOnClickListener(onSetClickListener2)

        // Each field gets its own SpannedString copy of ss.
        view2.findViewById<EditText>(R.id.tvERongE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvshijirongliangE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvDanJiE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvXiuDengE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvSOCE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvJunYaE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvJunChaE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvCaiDan1E2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvCaiDan2E2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvCaiDan3E2).hint = SpannedString(ss)
    }

    /**
     * On page three the generic buttons go through onSetClickListener3. The balancer switch,
     * current, voltage and difference buttons write fixed addresses 0xcf, 0xd0, 0xa3 and 0xa4.
     */
    private fun initUI3(){
        view3.findViewById<TextView>(R.id.tvCaiDanS3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan1S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan2S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan3S3).setOnClickListener(onSetClickListener3)

        view3.findViewById<TextView>(R.id.tvCaiWen1S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiWen2S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiWen3S3).setOnClickListener(onSetClickListener3)

        view3.findViewById<EditText>(R.id.tvCaiDanE3).hint = SpannedString(ss)

        view3.findViewById<EditText>(R.id.tvCaiDan1E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiDan2E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiDan3E3).hint = SpannedString(ss)

        view3.findViewById<EditText>(R.id.tvCaiWen1E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiWen2E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiWen3E3).hint = SpannedString(ss)

        view3.findViewById<EditText>(R.id.tvJunHengDianLiu3E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvJunHengDianYa3E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvJunHengDianCha3E3).hint = SpannedString(ss)

        // Toggles the balancer switch: sends the opposite of the device's current state
        view3.findViewById<ImageView>(R.id.imgJunHengKaiGuan3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                val deviceStateBean = DataAnalysisHelper.getDeviceStateMap().get(nowSelectDevice.address)
                // Writes 0 when the balancer is on and 1 when it is off. The view passed to
                // checkedPwd is used only to hide the keyboard.
                val tag =if (deviceStateBean!!.isJunHengKaiGuanValue) "00" else "01"
                if(checkSetContent(tag.toInt())){
                    checkedPwd(0xcf, tag.toInt(), view3.findViewById(R.id.imgJunHengKaiGuan3))
                }
            }
        })

        view3.findViewById<TextView>(R.id.tvJunHengDianLiu3S3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val editText = view3.findViewById<EditText>(R.id.tvJunHengDianLiu3E3)
                val content = editText.text.toString()
                if(content == "") return
                // Balancer current in tenths: 1.5 becomes 15, written to 0xd0.
                val iContent = (content.toFloat() * 10).toInt()
                if(checkSetContent(iContent)){
                    checkedPwd(0xd0, iContent, view3.findViewById(R.id.tvJunHengDianLiu3S3))
                }
            }
        })

        view3.findViewById<TextView>(R.id.tvJunHengDianYa3S3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val editText = view3.findViewById<EditText>(R.id.tvJunHengDianYa3E3)
                val content = editText.text.toString()
                if(content == "") return
                // Thousandths: 3.4 becomes 3400, written to 0xa3. updateJunHengInfo reads the same
                // register back as 163.
                val iContent = (content.toFloat() * 1000).toInt()
                if(checkSetContent(iContent)){
                    checkedPwd(0xa3, iContent, view3.findViewById(R.id.tvJunHengDianYa3S3))
                }
            }
        })

        view3.findViewById<TextView>(R.id.tvJunHengDianCha3S3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val editText = view3.findViewById<EditText>(R.id.tvJunHengDianCha3E3)
                val content = editText.text.toString()
                if(content == "") return
                val iContent = (content.toFloat() * 1000).toInt()
                if(checkSetContent(iContent)){
                    // 0xa4 is register 164, which updateJunHengInfo shows as the balancer
                    // difference.
                    checkedPwd(0xa4, iContent, view3.findViewById(R.id.tvJunHengDianCha3S3))
                }
            }
        })
    }

    /**
     * 接收消息通知的事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(wifiMessageInfo: MessgageouerEvent) {
        // Handles hex strings whose first four characters pick the reply type, so the string must
        // have at least four characters. A 5110 reply closes the loading dialog and its timeout.
        // If characters 8 to 11 equal 0002 it counts as success and two registers at 0x010b are
        // read; any other value shows the failure toast. A 5103 reply carries a capacity in
        // thousandths in characters 6 to 13.
        Log.e("TAG", "onReceiveMessageInfo: " + wifiMessageInfo.stradta)
        var stradta = wifiMessageInfo.stradta
        when (stradta.substring(0, 4)) {
            "5110" -> {
                // The timeout is removed only when the dialog was still showing.
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                    handler.removeCallbacks(setOutTimeRunnable)
                }
                if ((stradta.subSequence(8, 12) == "0002")) {
                    showToast(getString(R.string.shezhi_chenggong))
                    // Reads back with the second read format. 0x010b is register 267, the one
                    // sendDataByValue writes with the second write format.
                    var data= CreateCtrDataHelper.getReadDataByLocNumber2((0x010b),2)
                    val hashMap = ConnectTypeActivity.getInstance().bleCombination
                    val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                    val bluetoothRegulate = hashMap[nowSelectDevice.address]
                    bluetoothRegulate?.startSendData(data)

                } else {
                    showToast(getString(R.string.chongxing_chaoshi))
                }
            }
          "5103"->{

                Log.e("8103", "onReceive: $stradta" )
                val strCapacity=stradta.substring(6,14)

                // Eight hex digits are parsed as an Int: "0000C350" is 50000 and shows as
                // "50.0AH".
                val iCapacity=strCapacity.toInt(16)

                view2.findViewById<TextView>(R.id.tvsjijiromgliang).text= String.format(Locale.ENGLISH,"%.1f",iCapacity*0.001f)+"AH"
            }
        }
    }

        /**
         * Binds page four's seven temperature buttons to onSetClickListener4 and sets the small
         * hint on their inputs.
         */
        private fun initUI4() {
        view4.findViewById<TextView>(R.id.tvChongGaoS4).setOnClickListener(onSetClickListener4)  //充电高压
        view4.findViewById<TextView>(R.id.tvChongDiS4).setOnClickListener(onSetClickListener4) //充电低压
        view4.findViewById<TextView>(R.id.tvFangGaoS4).setOnClickListener(onSetClickListener4)//放电高压
        view4.findViewById<TextView>(R.id.tvFangDiS4).setOnClickListener(onSetClickListener4)//放电低压
        view4.findViewById<TextView>(R.id.tvWenChaS4).setOnClickListener(onSetClickListener4)//温差
        view4.findViewById<TextView>(R.id.tvGongWenS4).setOnClickListener(onSetClickListener4)//工温
        view4.findViewById<TextView>(R.id.tvWenDuCaiJiS4).setOnClickListener(onSetClickListener4)//温度采集
        view4.findViewById<EditText>(R.id.tvChongGaoE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvChongDiE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvFangGaoE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvFangDiE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvWenChaE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvGongWenE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvWenDuCaiJiE4).hint = SpannedString(ss)
    }

    /**
     * tab五的数据及事件
     */
    private fun initUI5() {
        // Builds page five: two popup lists for protocol type and communication mode, the version
        // row, switches, device commands, rename and history. Picking an item in either popup
        // calls setxieyi at once, which writes both current selections together.
        val inflate: View =
            LayoutInflater.from(this).inflate(R.layout.popup_layout, null)
        val mListView = inflate.findViewById<ListView>(R.id.popup_list_view)

        // The popups show these resource strings, while communicationModeProtocolTypeInit fills
        // the spinners from a separate hard-coded list.
        protocolTypeArray = getResources().getStringArray(R.array.protocol_type_array)

        // 使用ArrayAdapter适配器添加数据
        val arr_adapter = ArrayAdapter(
            this,
            R.layout.item_spinner_text,
            protocolTypeArray
        )
        mListView.adapter = arr_adapter// 正常的listview设置适配器

        // 创建PopupWindow并设置popup菜单的大小
        val popupWindow = PopupWindow(
            inflate,
            550,
            850
        )

        // 点击外部消失
        popupWindow.isOutsideTouchable = true
        // The popup is fixed at 550 by 850 pixels. A tap outside closes it and runs
        // ProtocolTypeDismissListener.
        popupWindow.setOnDismissListener(ProtocolTypeDismissListener())

        // 弹框点击事件，及判断该弹框是否被点击过：第一次弹出，第二次收回
        mListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            // 第一个参数表示接收这个监听的ListView对象
            // 第二个参数表示在ListView中被点击的子项的视图对象
            // 第三个参数表示被点击的子项视图对象在适配器中的索引
            // 第四个参数表示被点击的子项的行号
            override fun onItemClick(
                parent: AdapterView<*>?, view: View?, position: Int, l: Long
            ) {
                Log.e("onItemClickListener", "onItemClick: 点击了第$position")

                // Shows the chosen name; setxieyi later finds its index by comparing this text
                // with protocolTypeArray.
                findViewById<TextView>(R.id.protocolType_text).setText(
                    protocolTypeArray[position]
                )

                //设置为未选中状态的按钮背景
                view5.findViewById<Button>(R.id.protocolType_image).setBackgroundResource(R.drawable.protocol_type_unselect_up_image)

                // Picking an item closes the popup, so the next button release must open it again.
                isProtocolTypeSecondClick = false
                popupWindow.dismiss()
                setxieyi()
            }
        }

        // Draws the pressed and released states and toggles the popup. ACTION_DOWN (0) only
        // changes the picture according to the flag. ACTION_UP (1) opens the popup below
        // spinner_relative1 or closes it, then flips the flag.
        view5.findViewById<Button>(R.id.protocolType_image)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    if (event.getAction() == 0) {
                        if (isProtocolTypeSecondClick) {
                            //设置为选中状态的按钮背景
                            view5.findViewById<Button>(R.id.protocolType_image).setBackgroundResource(
                                R.drawable.protocol_type_select_down_image
                            )
                        } else {
                            view5.findViewById<Button>(R.id.protocolType_image).setBackgroundResource(
                                R.drawable.protocol_type_unselect_down_image
                            )
                        }
                    } else if (event.getAction() == 1) {
                        if (isProtocolTypeSecondClick) {
                            //设置为未选中状态的按钮背景
                            view5.findViewById<Button>(R.id.protocolType_image).setBackgroundResource(R.drawable.protocol_type_unselect_up_image)

                            popupWindow.dismiss()
                        } else {
                            view5.findViewById<Button>(R.id.protocolType_image).setBackgroundResource(R.drawable.protocol_type_select_up_image)

                            popupWindow.showAsDropDown(view5.findViewById(R.id.spinner_relative1))
                        }
                        isProtocolTypeSecondClick = !isProtocolTypeSecondClick
                    }
                    // Returning false leaves the event to the button's own handling as well.
                    return false
                }
            })

        // Shows the first entry until the user picks one.
        view5.findViewById<TextView>(R.id.protocolType_text).setText(
            protocolTypeArray[0]
        )

        // ========= protocolType 配置结束============

        //此布局只有一个ListView，只有它在弹窗上显示
        val inflate1 =
            LayoutInflater.from(this).inflate(R.layout.popup_layout, null)
        // Same pattern for communication mode, with a 550 by 225 pixel popup anchored below
        // spinner_relative2.
        val mListView1 = inflate1.findViewById<ListView>(R.id.popup_list_view)

        communicationModeArray =
            getResources().getStringArray(R.array.communication_mode_array)

        // 使用ArrayAdapter适配器添加数据
        val arr_adapter1 = ArrayAdapter(
            this,
            R.layout.item_spinner_text,
            communicationModeArray
        )
        mListView1.adapter = arr_adapter1 // 正常的listview设置适配器

        // 创建PopupWindow并设置popup菜单的大小
        val popupWindow1 = PopupWindow(
            inflate1,
            550,
            225
        )

        // 点击空白处时，隐藏掉pop窗口
        popupWindow1.isOutsideTouchable = true
        popupWindow1.setOnDismissListener(CommunicationModeDismissListener)

        // 弹框点击事件，及判断该弹框是否被点击过
        mListView1.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            // 第一个参数表示接收这个监听的ListView对象
            // 第二个参数表示在ListView中被点击的子项的视图对象
            // 第三个参数表示被点击的子项视图对象在适配器中的索引
            // 第四个参数表示被点击的子项的行号
            override fun onItemClick(
                parent: AdapterView<*>?, view: View?, position: Int, l: Long
            ) {
                Log.e("onItemClickListener", "onItemClick: 点击了第$position")
                findViewById<TextView>(R.id.communicationMode_text).setText(
                    communicationModeArray[position]
                )
                //设置为未选中状态的按钮背景
                view5.findViewById<Button>(R.id.communicationMode_image)
                    .setBackgroundResource(R.drawable.protocol_type_unselect_up_image)
                // Resetting the flag makes the next ACTION_UP open the popup again.
                isCommunicationModeSecondClick = false
                popupWindow1.dismiss() // 弹出窗口消失
                setxieyi()
            }
        })

        view5.findViewById<Button>(R.id.communicationMode_image)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    if (event.getAction() == 0) {
                        if (isCommunicationModeSecondClick) {
                            //设置为选中状态的按钮背景
                            view5.findViewById<Button>(R.id.communicationMode_image)
                                .setBackgroundResource(
                                    R.drawable.protocol_type_select_down_image
                                )
                        } else {
                            //设置为未选中状态的按钮背景
                            view5.findViewById<Button>(R.id.communicationMode_image)
                                .setBackgroundResource(
                                    R.drawable.protocol_type_unselect_down_image
                                )
                        }
                    } else if (event.getAction() == 1) {
                        if (isCommunicationModeSecondClick) {
                            //设置为未选中状态的按钮背景
                            view5.findViewById<Button>(R.id.communicationMode_image)
                                .setBackgroundResource(
                                    R.drawable.protocol_type_unselect_up_image
                                )

                            popupWindow1.dismiss()
                        } else {
                            view5.findViewById<Button>(R.id.communicationMode_image)
                                .setBackgroundResource(R.drawable.protocol_type_select_up_image)

                            popupWindow1.showAsDropDown(view5.findViewById(R.id.spinner_relative2))
                        }
                        isCommunicationModeSecondClick = !isCommunicationModeSecondClick
                    }
                    return false
                }
            })

        view5.findViewById<TextView>(R.id.communicationMode_text).setText(
            communicationModeArray[0]
        )


        // The version row is visible for connections flagged isB40. Further down, a major version
        // of 3 can make it visible again.
        if (ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.isB40 == true) {
            view5.findViewById<RelativeLayout>(R.id.rlVersions).visibility = View.VISIBLE

        } else {
            view5.findViewById<RelativeLayout>(R.id.rlVersions).visibility = View.GONE
        }


        // Version parsing needs more than 16 characters and "FF" (any case) at characters 8 and 9.
        // Otherwise needOTA stays false and the version text is not set.
        if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.length > 16) {
            var pid = ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(8, 10)

            if (pid.equals("FF", true))
            {
                // Characters 10 to 15 hold three hex bytes: major, minor and patch. For example,
                // "010203" is version 1.2.3.
                var pro = ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(10, 16)

                // A major version below 2, or major 2 with a minor below 3, marks the device as
                // needing the bundled update.
                if (pro.substring(
                        0,
                        2
                    ).toInt(16) < 2
                ) {
                    needOTA = true
                } else if (pro.substring(0, 2).toInt(16) == 2 && pro.substring(2, 4)
                        .toInt(16) < 3
                ) {
                    needOTA = true
                } else if (pro.substring(0, 2).toInt(16) == 2 && pro.substring(2, 4)
                        .toInt(16) == 1 && pro.substring(4, 6).toInt(16) < 22
                ) {
                    needOTA = true
                }

                // Two exact version values clear needOTA again after the range checks, so these
                // overrides must stay after those checks.
                if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(
                        10,
                        16
                    ).toInt(16) == 131350
                ) {
                    needOTA = false
                }
                if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(
                        10,
                        14
                    ).toInt(16) == 514
                ) {
                    needOTA = false
                }

                // A major version of 3 shows the version row even when the connection is not
                // isB40.
                if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(
                        10,
                        12
                    ).toInt(16) == 3
                ) {
                    view5.findViewById<RelativeLayout>(R.id.rlVersions).visibility = View.VISIBLE
                }


                Log.e(
                    "TAG",
                    "initUI5: 蓝牙版本号" + pro.substring(0, 2)
                        .toInt(16) + "." + pro.substring(2, 4).toInt(16) + "." + pro.substring(
                        4,
                        6
                    ).toInt(16)
                )


                // With needOTA set, the text adds the upgradable label and the red dot is shown;
                // for example, "010203" shows "1.2.3" followed by that label.
                if (needOTA) { //需要升级

                    view5.findViewById<TextView>(R.id.tvVersions).setText(
                        (pro.substring(0, 2)
                            .toInt(16).toString() + "." + pro.substring(2, 4)
                            .toInt(16) + "." + pro.substring(4, 6)
                            .toInt(16)) + getString(
                            R.string.ke_shengji
                        )
                    )

                    // The red dot beside the version marks that an update is offered.
                    view5.findViewById<ImageView>(R.id.imgRed).visibility = View.VISIBLE

                } else { //不需要升级

                    view5.findViewById<TextView>(R.id.tvVersions).setText(
                        (pro.substring(0, 2)
                            .toInt(16).toString() + "." + pro.substring(2, 4)
                            .toInt(16) + "." + pro.substring(4, 6)
                            .toInt(16)))

                    view5.findViewById<ImageView>(R.id.imgRed).visibility = View.GONE

                }
            }

        }

        view5.findViewById<TextView>(R.id.tvUpgrade).setOnClickListener(SecurityCodeClickListener)


        // 充电、放电开关（第五页与第三页）：视图的tag为当前状态
        view5.findViewById<ImageView>(R.id.imgChongSwitch).setOnClickListener(ChargeSwitchClickListener(this))
        view3.findViewById<ImageView>(R.id.imgChongSwitch3).setOnClickListener(ChargeSwitch3ClickListener(this))
        view5.findViewById<ImageView>(R.id.imgFangSwitch).setOnClickListener(DischargeSwitchClickListener(this))
        view3.findViewById<ImageView>(R.id.imgFangSwitch3).setOnClickListener(DischargeSwitch3ClickListener(this))


        view5.findViewById<LinearLayout>(R.id.llChongQi)
            .setOnClickListener(onSetClickListener5)

        // 恢复出厂设置
        view5.findViewById<LinearLayout>(R.id.llHuiFu)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Factory reset only shows the not-available notice.
                    noSuchFunction()
                }
            })

        // 柜灵设置
        view5.findViewById<LinearLayout>(R.id.llGuiLing)
            .setOnClickListener(onSetClickListener5)

        // 设置密码
        view5.findViewById<LinearLayout>(R.id.llMiMa)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    startActivity(
                        Intent(
                            mContext,
                            SetPwdActivity().javaClass
                        )
                    )
                }
            })

        // 升级
        view5.findViewById<RelativeLayout>(R.id.rlVersions)
            .setOnClickListener {
                // Without a stored connection for the selected address, the click does nothing.
                if (BlueToothState() == BlueToothNotExisted) {
                    return@setOnClickListener
                }
                // With needOTA the bundled firmware is sent
                if (needOTA) return@setOnClickListener OtaClickListener(this).onClick(it)

                // Otherwise the update is handled in the OTAUPdate screen.
                val intent = Intent(mContext, OTAUPdate()::class.java)
                startActivity(intent)
            }

        // The rename row is shown only when the connection reports a characteristic name, and its
        // field starts with the device's long name.
        if (ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.mCharacterName != null) {
            view5.findViewById<LinearLayout>(R.id.llChangeName).visibility = View.VISIBLE
        } else {
            view5.findViewById<LinearLayout>(R.id.llChangeName).visibility = View.GONE
        }

        view5.findViewById<EditText>(R.id.etChangeName).setText(
            ConnectTypeActivity.getInstance().nowSelectDevice.nameLong
        )

        // Rename checks the trimmed name against a byte limit that depends on the firmware
        // version, shows the waiting dialog and sends the name.
        view5.findViewById<TextView>(R.id.tvChangeName).setOnClickListener {

            var name = view5.findViewById<EditText>(R.id.etChangeName).text.toString()

            var nameTrim = name.trim()

            // 版本号足够新时名称最长19字节，否则最长12字节
            var allocation = true
            // Devices whose six-hex-digit version at characters 10 to 15 is at least 131339 get a
            // 19-byte limit. All others, including short version strings, get a 12-byte limit, as
            // counted by Utils.stringToByte.
            if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.length >= 16) {
                var pro = ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(10, 16)
                if (pro.toInt(16) < 131339) {
                    allocation = false
                }
                else{
                    allocation = true
                }
            } else {
                allocation = false
            }

            if (allocation) {
                if (nameTrim == "") {
                    showToast(getString(R.string.mingcheng_buneng_weikong))
                    return@setOnClickListener
                }

                // For example, a 15-byte name passes the 19-byte limit but would fail the 12-byte
                // one.
                if (Utils.stringToByte(nameTrim) > 19) {
                    showToast(getString(R.string.mingcheng_guochang))
                    return@setOnClickListener
                }
            } else {
                if (nameTrim == "") {
                    showToast(getString(R.string.mingcheng_buneng_weikong))
                    return@setOnClickListener
                }

                // Under the 12-byte limit, a 13-byte name is refused with the too-long toast and
                // nothing is sent.
                if (Utils.stringToByte(nameTrim) > 12) {
                    showToast(getString(R.string.mingcheng_guochang))
                    return@setOnClickListener
                }


            }




            // No timeout is posted here, unlike in sendDataByValue.
            getLoadingDialog().showAndMsg(getString(R.string.qing_shaohou))

            // Every branch sends the same trimmed name with sendChangeName. The version checks
            // read characters 10 to 13, so the version string must have at least 14 characters.
            if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(10, 14)
                    .toInt(16) == 515) {
                ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sendChangeName(nameTrim)
            } else {


                if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(10, 12)
                        .toInt(16) == 3) {
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sendChangeName(
                        nameTrim
                    )


                } else {
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sendChangeName(
                        nameTrim
                    )


                }
            }

        }

        // History query: shows a waiting dialog, arms historyTimeOut on mHandler for 5 s, and
        // reads 127 registers starting at 256.
        view5.findViewById<TextView>(R.id.tvHistory).setOnClickListener {

            getLoadingDialog().showAndMsg(getString(R.string.zhengzai_chaxun_lishi_jilu))

            // onDestroy removes this callback from mHandler, the same handler it is posted on.
            mHandler.postDelayed(historyTimeOut, 5 * 1000L)


            // 第一个clientData   第二个locnumber
            val hexData = CreateCtrDataHelper.getReadDataByLocNumber(256, 127)
            // The read goes out only when a connection is stored; the waiting dialog and the
            // timeout are armed either way.
            ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(
                hexData
            )
        }

        // 加热设置
        view5.findViewById<ImageView>(R.id.imgJiaReSwitch).setOnClickListener(HeatingSwitchClickListener(this))
        view3.findViewById<ImageView>(R.id.imgJiaReSwitch3).setOnClickListener(HeatingSwitch3ClickListener(this))

        // 强弃
        view5.findViewById<TextView>(R.id.tvQiangQi).setOnClickListener(ForceStartClickListener(this))

    }

    /**
     * The value BlueToothState returns when no connection is stored; in every other case it
     * returns 1.
     */
    private val BlueToothNotExisted = 0

    /**
     * BlueToothNotExisted when no BLE connection is registered for the selected device's address,
     * 1 otherwise.
     */
    private fun BlueToothState(): Int =
        if (ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address] == null) BlueToothNotExisted else 1

    /**
     * Fills the two CustomSpinners, one with nineteen protocol names starting with NONE and one
     * with RS485 and CAN. Each spinner shows a bordered background while its dropdown is open and
     * a plain one once closed. The read and set buttons on page five both use register 0xd1.
     */
    private fun communicationModeProtocolTypeInit() {
        protocolTypeData.add("NONE")
        protocolTypeData.add("PYLON")
        protocolTypeData.add("GROWAT")
        protocolTypeData.add("SOFAR")
        protocolTypeData.add("VOLTRONICPOWER")
        protocolTypeData.add("GOODWE")
        protocolTypeData.add("SRNE")
        protocolTypeData.add("MUST")
        protocolTypeData.add("VICTRONENERGY")
        protocolTypeData.add("SMA")
        protocolTypeData.add("DEYE")
        protocolTypeData.add("AISWEI")
        protocolTypeData.add("SACOLAR")
        protocolTypeData.add("SOLARK")
        protocolTypeData.add("XMT")
        protocolTypeData.add("SOLIS")
        protocolTypeData.add("LUXPOWERTEK")
        protocolTypeData.add("STUDER")
        protocolTypeData.add("SOROTEC")

        selectProtocolTypeAdapter = SelectTypeAdapter(this@SetValueActivity, protocolTypeData)
        view5.findViewById<CustomSpinner>(R.id.spiProtocolType).adapter = selectProtocolTypeAdapter
        view5.findViewById<CustomSpinner>(R.id.spiProtocolType).setSpinnerEventsListener(object :
            CustomSpinner.OnSpinnerEventsListener {
            @SuppressLint("UseCompatLoadingForDrawables")
            override fun onSpinnerOpened() {
                view5.findViewById<CustomSpinner>(R.id.spiProtocolType)
                    .setBackgroundResource(R.drawable.spinner_bg_have_border)
            }

            @SuppressLint("UseCompatLoadingForDrawables")
            override fun onSpinnerClosed() {
                view5.findViewById<CustomSpinner>(R.id.spiProtocolType)
                    .setBackgroundResource(R.drawable.spinner_bg_no_border)
            }
        })

        // Communication-mode list for its spinner; index 0 is RS485 and index 1 is CAN.
        communicationModeData.add("RS485")
        communicationModeData.add("CAN")

        selectCommunicationModeAdapter =
            SelectTypeAdapter(this@SetValueActivity, communicationModeData)
        view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).adapter =
            selectCommunicationModeAdapter
        view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).setSpinnerEventsListener(
            object : CustomSpinner.OnSpinnerEventsListener {
                @SuppressLint("UseCompatLoadingForDrawables")
                override fun onSpinnerOpened() {
                    view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode)
                        .setBackgroundResource(R.drawable.spinner_bg_have_border)
                }

                @SuppressLint("UseCompatLoadingForDrawables")
                override fun onSpinnerClosed() {
                    view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode)
                        .setBackgroundResource(R.drawable.spinner_bg_no_border)
                }
            })

        view5.findViewById<TextView>(R.id.tvRedType).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Reads the two registers at 0xd1 with a loading dialog and the 8 s timeout; the
                // reply comes back as a broadcast.
                val dataCmdReadProtocolType = CreateCtrDataHelper.getReadDataByLocNumber(0xd1, 2)
                (ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address])?.startSendData(dataCmdReadProtocolType)
                getLoadingDialog().showAndMsg(getString(R.string.qing_shaohou))
                handler.postDelayed(setOutTimeRunnable, 8000)
            }
        })
        // Writes the current popup selections, the same as picking an item.
        view5.findViewById<TextView>(R.id.tvSetType).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setxieyi()
            }
        })

        // Registers a resume callback on MainControlActivity that closes both spinner dropdowns
        // through hideSpinnerDropDown.
        MainControlActivity.getInstance().OnResumeListener(object : MainControlActivity.OnLifeCycleListener {
            override fun OnResumeListener() {
                hideSpinnerDropDown(view5.findViewById(R.id.spiProtocolType))
                hideSpinnerDropDown(view5.findViewById(R.id.spiCommunicationMode))
            }
        })
    }

    // Writes the selected communication mode and protocol type indices to register 0xd1
    private fun setxieyi() {
        // Looks up each shown text in its array. No match leaves index 0, and if the same text
        // appears twice the later index wins, because the loop does not stop at the first match.
        val protocolType_text = view5.findViewById<TextView>(R.id.protocolType_text).text.toString()
        var protocolIndex = 0
        for (i in protocolTypeArray.indices) {
            if (protocolTypeArray[i] == protocolType_text) {
                protocolIndex = i
            }
        }
        val communicationMode_text = view5.findViewById<TextView>(R.id.communicationMode_text).text.toString()
        var communicationModeIndex = 0
        for (i in communicationModeArray.indices) {
            if (communicationModeArray[i] == communicationMode_text) {
                communicationModeIndex = i
            }
        }
        // Each index becomes four hex digits, with the mode first. Mode 1 and protocol 2 give
        // "0001" + "0002" = "00010002", written as two registers at 0xd1.
        val communicationModeHex = String.format(Locale.ENGLISH, "%04X", communicationModeIndex)
        val protocolTypeHex = String.format(Locale.ENGLISH, "%04X", protocolIndex)
        val writeProtocolAndCommunicationModeData =
            CreateCtrDataHelper.getWriteDataByLocNumber(0xd1, communicationModeHex + protocolTypeHex, 2)
        // If the password is already checked, a confirmation window sends the data with is_time
        // true. Otherwise the password dialog comes first, and XieyiClickListener carries the
        // prepared data.
        if (MainControlActivity.getInstance()?.isCheckedPwd!!) {
            setDataWindow(
                writeProtocolAndCommunicationModeData,
                getString(R.string.shifou_shezhi_xieyi) + getString(R.string.tishi) + getString(R.string.xuanpei_gongneng),
                true
            )
        } else {
            val checkPwdDialog = CheckPwdDialog(mContext, R.style.dialog_style)
            val deviceStateMap = DataAnalysisHelper.getDeviceStateMap()
            val mDeviceState = deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            checkPwdDialog.setOldPwd(mDeviceState.strControlPwd)
            checkPwdDialog.setOnClickListener(XieyiClickListener(this, writeProtocolAndCommunicationModeData))
            checkPwdDialog.show()
        }
    }

    /**
     * Shows a notice that the function is not available yet, with NoSuchFunctionPeriodListener as
     * its listener.
     */
    private fun noSuchFunction() {
         AreaAddWindowHint(mContext,R.style.dialog_style,
            getString(R.string.xitong_tishi),
             NoSuchFunctionPeriodListener(),
            getString(R.string.ci_gongneng_zhanwei_kaifang),true).show()
    }

    /**
     * A confirmation window with an empty title and mag as its text. SetDataWindowPeriodListener
     * keeps data and is_time for when the user confirms.
     */
    internal fun setDataWindow(data: String, mag: String, is_time : Boolean) {
        AreaAddWindowHint(mContext,R.style.dialog_style,
            "",
            SetDataWindowPeriodListener(this, data, is_time),
            mag).show()
    }

    /**
     * Asks for confirmation before an update. Only on confirm is a new WriterOperation made and
     * GetOTAAddrThread started with handler, the device address and the length of the bundled
     * "2322.bin"; progress then arrives as handler messages.
     */
    internal fun startOTA(){
        AreaAddWindowHint(mContext,R.style.dialog_style,
            getString(R.string.ota_shengji),
            object :AreaAddWindowHint.PeriodListener{
                override fun refreshListener(str: String?) {
                    woperation = WriterOperation()
                    MiscUtil.getFileArrayFromAssetsByFileName("2322.bin", mContext)
                    getOTAAddrThread = GetOTAAddrThread(
                        handler,
                        woperation, ConnectTypeActivity.getInstance().nowSelectDevice.address,
                        MiscUtil.getFileLength("2322.bin", mContext)
                    )
                    if (getOTAAddrThread != null) {
                        getOTAAddrThread!!.start()
                    }
                }
            },
            getString(R.string.queding_shengji_gujian)).show()
    }

    /**
     * Accepts only 0..65535 inclusive, the range of an unsigned 16-bit value. A rejected value
     * shows the invalid-setting toast and returns false.
     */
    private fun checkSetContent(content : Int): Boolean {
        if (content > 65535 || content < 0) {
            showToast(getString(R.string.shezhi_wuxiao))
            return false
        }
        return true
    }

    // Refreshes the voltage and current readouts on the first page from the latest device data.
    // A raw value of 65535 is shown as "--".
    fun updatePage1ByData() {
        // Thousandths: a raw 3650 at register 140 shows "3.650V".
        view1.findViewById<TextView>(R.id.tvDanGuoV1).text =
            "${String.format(
                Locale.ENGLISH,
                "%.3f",
                (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[140-iStartLication] as Number).toFloat()*0.001f
            )}V"
        view1.findViewById<TextView>(R.id.tvDanQianV1).text =
            "${String.format(
                Locale.ENGLISH,
                "%.3f",
                (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[142-iStartLication] as Number).toFloat()*0.001f
            )}V"
        // The total voltages at 144 and 146 are in tenths: a raw 546 shows "54.6V".
        if(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[144-iStartLication] as Int? != 65535)
            view1.findViewById<TextView>(R.id.tvZongGuoV1).text =
                "${String.format(
                    Locale.ENGLISH,
                    "%.1f",
                    (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[144-iStartLication] as Number).toFloat()*0.1f
                )}V"
        else
            view1.findViewById<TextView>(R.id.tvZongGuoV1).text =
                "--"
        if(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[146-iStartLication] as Int? != 65535)
            view1.findViewById<TextView>(R.id.tvZongQianV1).text =
                "${String.format(
                    Locale.ENGLISH,
                    "%.1f",
                    (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[146-iStartLication] as Number).toFloat()*0.1f
                )}V"
        else
            view1.findViewById<TextView>(R.id.tvZongQianV1).text =
                "--"
        if(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[160-iStartLication] as Int? != 65535)
            view1.findViewById<TextView>(R.id.tvYaChaV1).text =
                "${String.format(
                    Locale.ENGLISH,
                    "%.1f",
                    (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[160-iStartLication] as Number).toFloat()*0.001f
                )}V"
        else
            view1.findViewById<TextView>(R.id.tvYaChaV1).text =
                "--"
        // The currents undo the ±3000 offset from onSetClickListener1 and drop the sign, so raw
        // 29500 and raw 30500 both show "50.00A".
        if(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[148-iStartLication] as Int? != 65535)
            view1.findViewById<TextView>(R.id.tvChongGuoV1).text =
                "${String.format(
                    Locale.ENGLISH,
                    "%.2f",
                    abs((DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[148-iStartLication] as Number).toFloat()*0.1f-3000)
                )}A"
        else
            view1.findViewById<TextView>(R.id.tvChongGuoV1).text ="--"
        if(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[150-iStartLication] as Int? != 65535)
            view1.findViewById<TextView>(R.id.tvFangGuoV1).text =
                "${String.format(
                    Locale.ENGLISH,
                    "%.2f",
                    abs((DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[150-iStartLication] as Number).toFloat()*0.1f-3000)
                )}A"
        else
            view1.findViewById<TextView>(R.id.tvFangGuoV1).text = "--"
    }

    /**
     * 更新功率页面V2数据
     */
    @SuppressLint("SetTextI18n")
    internal fun updatePage2ByData() {

        //电池类型
        val iRest = DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[137-iStartLication] as Int?
        when(iRest){
            // Register 137 holds the battery type. 0, 1 and 2 pick the three type names, the same
            // codes deviceSelectMenu writes; any other value keeps the old text and hides the
            // field below.
            0 -> view2.findViewById<TextView>(R.id.tvDianLeiV2).text = Editable.Factory.getInstance().newEditable(getString(R.string.linsuan_tieli))
            1 -> view2.findViewById<TextView>(R.id.tvDianLeiV2).text = Editable.Factory.getInstance().newEditable(getString(R.string.san_yuan_li))
            2 -> view2.findViewById<TextView>(R.id.tvDianLeiV2).text = Editable.Factory.getInstance().newEditable(getString(R.string.tai_suanli))
        }

        //电池类型未知时隐藏该控件
        if (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[137-iStartLication] as Int? == 0
            || DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[137-iStartLication] as Int? == 1
            || DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[137-iStartLication] as Int? == 2) {
            view2.findViewById<TextView>(R.id.tvDianLeiV2).visibility = View.VISIBLE
        } else {
            view2.findViewById<TextView>(R.id.tvDianLeiV2).visibility = View.INVISIBLE
        }

        //额定容量
        view2.findViewById<TextView>(R.id.tvERongV2).text = String.format(Locale.ENGLISH, "%.1f", (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[128-iStartLication] as Number).toFloat() * 0.1f) + "AH"

        //单体电压 单位v
        view2.findViewById<TextView>(R.id.tvDanJiV2).text = String.format(Locale.ENGLISH, "%.3f", (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[129-iStartLication] as Number).toFloat() * 0.001f) + "V"

        //时间，单位S
        view2.findViewById<TextView>(R.id.tvXiuDengV2).text = (((DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[138-iStartLication] as Number).toInt()*1).toString() +"S")

        //当前SOC
        if(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[167-iStartLication] as Int? == 0xFFFF)
        {
            // 0xFFFF means no SOC value. Otherwise the value is in tenths of a percent, so raw 855
            // shows "85.5%".
            view2.findViewById<TextView>(R.id.tvSOCV2).text =  "--"
        }else{
            view2.findViewById<TextView>(R.id.tvSOCV2).text =  String.format(Locale.ENGLISH, "%.1f", (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[167-iStartLication] as Number).toFloat() * 0.1f) + "%"
        }
        //均压
        view2.findViewById<TextView>(R.id.tvJunYaV2).text  =  String.format(Locale.ENGLISH, "%.2f", (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[163-iStartLication] as Number).toFloat() * 0.001f) + "V"

        //均差
        view2.findViewById<TextView>(R.id.tvJunChaV2).text  =  String.format(Locale.ENGLISH, "%.2f", (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[164-iStartLication] as Number).toFloat() * 0.001f) + "V"

        //彩带1/2/3档
        view2.findViewById<TextView>(R.id.tvCaiDan1V2).text = (((DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[131-iStartLication] as Number).toInt() * 1).toString())
        // The CaiDan levels at registers 131 to 133 are shown as raw integers.
        view2.findViewById<TextView>(R.id.tvCaiDan2V2).text = (((DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[132-iStartLication] as Number).toInt() * 1).toString())
        view2.findViewById<TextView>(R.id.tvCaiDan3V2).text = (((DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[133-iStartLication] as Number).toInt() * 1).toString())
    }

    /**
     * Shows registers 130 to 136 as plain integers, in the order of the CaiDan fields and then the
     * CaiWen fields.
     */
    fun updatePage3ByData() {
        view3.findViewById<TextView>(R.id.tvCaiDanV3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![130 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiDan1V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![131 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiDan2V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![132 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiDan3V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![133 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiWen1V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![134 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiWen2V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![135 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiWen3V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![136 - iStartLication]!!.toInt().times(1)
                    .toString()
        }
    }

    /**
     * Shows page four's temperatures. Stored values carry a +40 offset except the difference at
     * 162 and the value at index 134 - 0x80, and 65535 at 162 or 168 shows "--".
     */
    fun updatePage4ByData() {
        view4.findViewById<TextView>(R.id.tvChongGaoV4).run {

            // Raw 65 shows "25℃" and raw 30 shows "-10℃".
            text =
                (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![152 - iStartLication]!!.toInt() - 40).toString() + "℃"
        }

        view4.findViewById<TextView>(R.id.tvChongDiV4).run {
            text =
                (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![154 - iStartLication]!!.toInt() - 40).toString() + "℃"
        }

        view4.findViewById<TextView>(R.id.tvFangGaoV4).run {
            text =
                (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![156 - iStartLication]!!.toInt() - 40).toString() + "℃"
        }

        view4.findViewById<TextView>(R.id.tvFangDiV4).run {
            text =
                (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![158 - iStartLication]!!.toInt() - 40).toString() + "℃"
        }

        // 65535 marks a value the device does not report
        if (DataAnalysisHelper
                .getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                ?.getContentByteArrayByReadSet()!![162 - iStartLication] == 65535
        ) {
            view4.findViewById<TextView>(R.id.tvWenChaV4).run {
                text = "--"
            }

        } else {
            // Register 162 is printed as stored, with no offset.
            view4.findViewById<TextView>(R.id.tvWenChaV4).run {
                text =
                    DataAnalysisHelper
                        .getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                        ?.getContentByteArrayByReadSet()!![162 - iStartLication].toString()+"℃"
            }
        }

          // Register 168 uses 65535 for no value and otherwise the +40 offset, so raw 60 shows
          // "20℃".
          if (DataAnalysisHelper
                  .getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                  ?.getContentByteArrayByReadSet()!![168 - iStartLication] == 65535
          ) {
              view4.findViewById<TextView>(R.id.tvGongWenV4).run {
                  text = "--"
              }
          }else {
              view4.findViewById<TextView>(R.id.tvGongWenV4).run {
                  text =
                      (DataAnalysisHelper
                          .getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                          ?.getContentByteArrayByReadSet()!![168 - iStartLication]!!.toInt() - 40).toString() + "℃"
              }

          }
        view4.findViewById<TextView>(R.id.tvWenDuCaiJiV4).run {

            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![(134 - iStartLication)].toString()

        }

    }

    /**
     * Refreshes the charge and discharge switch images on page 5 and page 3 from the
     * selected device's state. Each image's tag holds whether its switch is on.
     */
    fun updatePage5ByData() {
        view5.findViewById<ImageView>(R.id.imgChongSwitch).tag = (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
            [165-iStartLication] != 0)
        view3.findViewById<ImageView>(R.id.imgChongSwitch3).tag = (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
            [165-iStartLication] != 0)
        // Any nonzero value at register 165 counts as on, and both pages get the same picture.
        if (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
            [165-iStartLication] != 0
        ) {
            view5.findViewById<ImageView>(R.id.imgChongSwitch).setImageResource(R.drawable.img_switch_open)
            view3.findViewById<ImageView>(R.id.imgChongSwitch3).setImageResource(R.drawable.img_switch_open)
        } else {
            view5.findViewById<ImageView>(R.id.imgChongSwitch).setImageResource(R.drawable.img_switch_close)
            view3.findViewById<ImageView>(R.id.imgChongSwitch3).setImageResource(R.drawable.img_switch_close)
        }

        // Register 166 drives the two discharge switches the same way register 165 drives the
        // charge switches.
        view5.findViewById<ImageView>(R.id.imgFangSwitch).tag = (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
        [166-iStartLication] != 0)
        view3.findViewById<ImageView>(R.id.imgFangSwitch3).tag = (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
           [166-iStartLication] != 0)
        if (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
           [166-iStartLication] != 0
        ) {
            view5.findViewById<ImageView>(R.id.imgFangSwitch).setImageResource(R.drawable.img_switch_open)
            view3.findViewById<ImageView>(R.id.imgFangSwitch3).setImageResource(R.drawable.img_switch_open)
        } else {
            view5.findViewById<ImageView>(R.id.imgFangSwitch).setImageResource(R.drawable.img_switch_close)
            view3.findViewById<ImageView>(R.id.imgFangSwitch3).setImageResource(R.drawable.img_switch_close)
        }
    }

    //设置电池类型 发送数据
    fun deviceSelectMenu(view: View) {
        // Offers three battery types, drops one depending on contentByteArrayByReadRun[49], and
        // writes a 27-register block starting at 137 for the chosen type.
        val itemLis = ArrayList<String>()
        itemLis.add(getString(R.string.linsuan_tieli))
        itemLis.add(getString(R.string.san_yuan_li))
        itemLis.add(getString(R.string.tai_suanli))

        // Index 49 of contentByteArrayByReadRun is read as an Int; its value filters the type list
        // here and scales the pack-level words below.
        val dataSet = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49].toInt()
        // The two checks cannot both hold, so at most one item is removed: a value above 20
        // removes index 1 and a value below 6 removes index 2.
        if(dataSet>20){
            itemLis.removeAt(1)
        }
        if(dataSet<6){
            itemLis.removeAt(2)
        }
        // The menu lists the remaining names under the battery-type title.
        val menuWindowParam = AddMenuWindowDialog(mContext, R.style.dialog_style, itemLis, getString(R.string.dianchi_leixing))
        menuWindowParam.setListener(object : AddMenuWindowDialog.PeriodListener{
            override fun refreshListener(number: Int, strItem: String) {
                // The choice is matched by its displayed text, not its position, because the list
                // may have lost an item.
                if(strItem == getString(R.string.linsuan_tieli)){
                    //磷酸铁锂电池
                    val dataSet = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49].toInt()
                    // Word i of the written block is register 137 + i, the same register as
                    // contentByteArrayByReadSet index 9 + i. reg10 is the type code at 137, and
                    // reg11 copies index 10, which is register 138.
                    val reg10 = "0000"
                    val reg11 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])
                    val reg12 = String.format(Locale.ENGLISH,"%04X",3550)
                    // reg13 lands on register 140, which updatePage1ByData shows in thousandths,
                    // so 3600 reads "3.600V".
                    val reg13 = String.format(Locale.ENGLISH,"%04X",3600)
                    val reg14 = String.format(Locale.ENGLISH,"%04X",2650)
                    val reg15 = String.format(Locale.ENGLISH,"%04X",2600)
                    val reg16 = String.format(Locale.ENGLISH,"%04X",(3.55*dataSet*10).roundToInt())
                    // The pack-level words multiply the per-cell figure by the ReadRun[49] value
                    // and by 10, rounded. With 16, 3.6 * 16 * 10 = 576, sent as "0240" to register
                    // 144 and shown there as "57.6V".
                    val reg17 = String.format(Locale.ENGLISH,"%04X",(3.6*dataSet*10).roundToInt())
                    val reg18 = String.format(Locale.ENGLISH,"%04X",(2.65*dataSet*10).roundToInt())
                    val reg19 = String.format(Locale.ENGLISH,"%04X",(2.6*dataSet*10).roundToInt())

                    // Words 10 to 25 copy registers 147 to 162 from the cached read set unchanged.
                    val reg20 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val reg21 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val reg22 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val reg23 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val reg24 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val reg25 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val reg26 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val reg27 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val reg28 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val reg29 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val reg110 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val reg111 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val reg112 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val reg113 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val reg114 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val reg115 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    // The last word, 3000, lands on register 163, which page two shows in
                    // thousandths in tvJunYaV2.
                    val reg116 = String.format(Locale.ENGLISH,"%04X",3000)
                    val sendStr = CreateCtrDataHelper.getWriteDataByLocNumber(137,reg10+reg11+reg12+reg13+
                            reg14+reg15+reg16+reg17+reg18+reg19+reg20+reg21+reg22+reg23+
                            reg24+reg25+reg26+reg27+reg28+reg29+reg110+reg111+reg112+
                            reg113+reg114+reg115+reg116,27)
                    // Sent without the loading dialog or timeout that sendDataByValue arms.
                    // sendLocation and sendValue are set afterwards, so checkSetTheResult compares
                    // register 137 with the type code.
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(sendStr)

                    sendLocation = 137
                    sendValue = 0
                }else if(strItem == getString(R.string.san_yuan_li))
                {
                    //3元里
                    val dataSet = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49].toInt()
                    // Same block with type code 1 and its own per-cell and pack values.
                    val reg10 = "0001"
                    val reg11 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])
                    val reg12 = String.format(Locale.ENGLISH,"%04X",4100)
                    val reg13 = String.format(Locale.ENGLISH,"%04X",4200)
                    val reg14 = String.format(Locale.ENGLISH,"%04X",2850)
                    val reg15 = String.format(Locale.ENGLISH,"%04X",2820)
                    val reg16 = String.format(Locale.ENGLISH,"%04X",(4.1*dataSet*10).roundToInt())
                    val reg17 = String.format(Locale.ENGLISH,"%04X",(4.2*dataSet*10).roundToInt())
                    val reg18 = String.format(Locale.ENGLISH,"%04X",(2.85*dataSet*10).roundToInt())
                    val reg19 = String.format(Locale.ENGLISH,"%04X",(2.82*dataSet*10).roundToInt())

                    val reg20 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val reg21 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val reg22 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val reg23 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val reg24 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val reg25 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val reg26 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val reg27 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val reg28 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val reg29 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val reg110 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val reg111 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val reg112 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val reg113 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val reg114 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val reg115 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    val reg116 = String.format(Locale.ENGLISH,"%04X",3000)
                    val sendStr = CreateCtrDataHelper.getWriteDataByLocNumber(137,reg10+reg11+reg12+reg13+
                            reg14+reg15+reg16+reg17+reg18+reg19+reg20+reg21+reg22+reg23+
                            reg24+reg25+reg26+reg27+reg28+reg29+reg110+reg111+reg112+
                            reg113+reg114+reg115+reg116,27)
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(sendStr)

                    sendLocation = 137
                    sendValue = 1

                }else if(strItem == getString(R.string.tai_suanli))
                {
                    //胎酸锂
                    val dataSet = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49].toInt()
                    // Same block with type code 2 and its own per-cell and pack values.
                    val reg10 = "0002"
                    val reg11 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])
                    val reg12 = String.format(Locale.ENGLISH,"%04X",2650)
                    val reg13 = String.format(Locale.ENGLISH,"%04X",2700)
                    val reg14 = String.format(Locale.ENGLISH,"%04X",1850)
                    val reg15 = String.format(Locale.ENGLISH,"%04X",1800)
                    val reg16 = String.format(Locale.ENGLISH,"%04X",(2.65*dataSet*10).roundToInt())
                    val reg17 = String.format(Locale.ENGLISH,"%04X",(2.7*dataSet*10).roundToInt())
                    val reg18 = String.format(Locale.ENGLISH,"%04X",(1.85*dataSet*10).roundToInt())
                    val reg19 = String.format(Locale.ENGLISH,"%04X",(1.8*dataSet*10).roundToInt())

                    val reg20 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val reg21 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val reg22 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val reg23 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val reg24 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val reg25 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val reg26 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val reg27 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val reg28 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val reg29 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val reg110 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val reg111 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val reg112 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val reg113 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val reg114 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val reg115 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    val reg116 = String.format(Locale.ENGLISH,"%04X",3000)
                    val sendStr = CreateCtrDataHelper.getWriteDataByLocNumber(137,reg10+reg11+reg12+reg13+
                            reg14+reg15+reg16+reg17+reg18+reg19+reg20+reg21+reg22+reg23+
                            reg24+reg25+reg26+reg27+reg28+reg29+reg110+reg111+reg112+
                            reg113+reg114+reg115+reg116,27)
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(sendStr)

                    sendLocation = 137
                    sendValue = 2
                }
            }

        })
        menuWindowParam.show()
    }

     /**
      * If MainControlActivity already holds a checked password, hides the keyboard and sends at
      * once. Otherwise a dialog checks the entry against the device's stored control password and
      * runs the same two steps on confirm; cancel sends nothing.
      */
     private fun checkedPwd(iLocation: Int, iValue: Int, view: View) {
        if (MainControlActivity.getInstance().isCheckedPwd) {
            hideInputMethodManager(view)
            sendDataByValue(iLocation, iValue)
        } else {
            val dialog = CheckPwdDialog(getMContext(), R.style.dialog_style)
            dialog.setOldPwd(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.strControlPwd)
            dialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                override fun onClick(strEditText: String) {
                    hideInputMethodManager(view)
                    sendDataByValue(iLocation, iValue)
                }

                override fun onCancel() {
                }
            })
            dialog.show()
        }
    }

    /**
     * Zero means no write is waiting. checkSetTheResult acts only while this is nonzero and resets
     * it to 0.
     */
    var sendLocation = 0//Location being set up 设置中的位置

    var sendValue = 0//Set value 设置的值
    /**
     * Must be true before checkSetTheResult compares anything, and it is reset together with
     * sendLocation and sendValue.
     */
    var writeReply = false//用于判断是否有返回值

     /**
      * Records the location and value that checkSetTheResult later compares with the reply, then
      * builds and sends the write.
      */
     fun sendDataByValue(iLocation: Int, iValue: Int) {
        sendLocation = iLocation
        sendValue = iValue
        getLoadingDialog().showAndMsg(getString(R.string.qing_shaohou))
        // The 8 s timeout is posted before sending, so it still fires when bleCombination has no
        // entry for the address and nothing is sent.
        handler.postDelayed(setOutTimeRunnable, 8000L)//进行timeOut检测,8秒后返回 此方法
        MainControlActivity.getInstance().startSendTimer(false)
        // Location 267, which is 0x010b, is the only one sent with the second write format and
        // startSendData2. Every other location uses getWriteDataByLocNumber and startSendData.
        if (iLocation == 267) {
            val bytes = CreateCtrDataHelper.getWriteDataByLocNumber2(iLocation, iValue)
            ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]?.startSendData2(bytes)

        } else {
            //其它设置
            val bytes = CreateCtrDataHelper.getWriteDataByLocNumber(iLocation, iValue)
            ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]?.startSendData(bytes)
        }
    }

     /**
      * Updates page three's balancer readouts from the device state: the current with an "A"
      * suffix, and the switch picture from isJunHengKaiGuanValue, which the switch's click handler
      * inverts when writing.
      */
     fun updateJunHengValueState() {
        view3.findViewById<TextView>(R.id.tvJunHengDianLiu3V3).setText(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.fJunHengDianLiuValue.toString() + "A")
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.isJunHengKaiGuanValue) {
            view3.findViewById<ImageView>(R.id.imgJunHengKaiGuan3).setImageResource(R.drawable.img_switch_open)
        } else {
            view3.findViewById<ImageView>(R.id.imgJunHengKaiGuan3).setImageResource(R.drawable.img_switch_close)
        }
    }

    fun updateJunHengInfo() {
        // Values are in thousandths, e.g. 3456 shows "3.456V". The index is the register address
        // minus iStartLication (0x80), the first register of the block read.
        view3.findViewById<TextView>(R.id.tvJunHengDianYa3V3).setText(String.format(Locale.ENGLISH, "%.3f", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getContentByteArrayByReadSet()[163 - iStartLication] as Number).toFloat() * 0.001f) + "V")
        view3.findViewById<TextView>(R.id.tvJunHengDianCha3V3).setText(String.format(Locale.ENGLISH, "%.3f", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getContentByteArrayByReadSet()[164 - iStartLication] as Number).toFloat() * 0.001f) + "V")
    }

     /**
      * Finishes a pending write when a reply covers it. This needs a nonzero sendLocation,
      * writeReply set to true, and sendLocation within startLocation..endLocation. The value read
      * back depends on the broadcast action; an action not listed leaves readValue at 0. A match
      * with sendValue shows success and anything else the failure toast, and either way the
      * timeout is removed, the pending state is cleared and timeRunnable restarts 1 s later.
      */
     fun checkSetTheResult(startLocation: Int, endLocation: Int, location: String) {

        if (sendLocation != 0) {
            if (writeReply) {
                if (sendLocation <= endLocation && sendLocation >= startLocation) {
                    var readValue = 0
                    if (location.equals("BROADCAST_RECVPIPE_TYPE_SETINFO")) {
                        // Settings block: a write to 0xa3 is checked against index 35.
                        readValue = (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getContentByteArrayByReadSet()[sendLocation - iStartLication] as Number).toInt()
                    } else if (location.equals("BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE")) {
                        // Mode and protocol are joined as eight hex digits and parsed back, the
                        // inverse of setxieyi: "00000005" reads as 5.
                        val protocol = String.format("%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getStrCommunicationMode()) + String.format("%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getStrProtocolType())
                        readValue = if (protocol.equals("FFFFFFFF", ignoreCase = true)) {
                            65539
                        } else {
                            Integer.parseInt(protocol, 16)
                        }
                    } else if (location.equals("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET")) {
                        // Balancer settings come from a separate array that starts at 0xCC, so a
                        // write to 0xCF is checked against index 3.
                        readValue = (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getContentByteArrayByReadSetCCtoD0()[sendLocation - 0xCC] as Number).toInt()
                    } else if (location.equals("BROADCAST_READ_CALEFACTION")) {

                        // An empty strCalefaction leaves readValue at 0, so only a sendValue of 0
                        // counts as success.
                        if(!DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.strCalefaction.equals("")){
                            readValue = Integer.parseInt(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.strCalefaction,16)
                        }

                    }
                    getLoadingDialog().dismiss()
                    if (sendValue == readValue) {
                        showToast(getString(R.string.shezhi_chenggong))
                    } else {
                        showToast(getString(R.string.chongxing_chaoshi))
                        Log.e("chaoshi", "run:333333333 ")
                    }
                    handler.removeCallbacks(setOutTimeRunnable)//移除runnable
                    sendLocation = 0
                    sendValue = 0
                    writeReply = false
                    // Any queued timeRunnable is removed before reposting, so only one stays
                    // pending.
                    handler.removeCallbacks(timeRunnable)
                    handler.postDelayed(timeRunnable, 1000)
                }
            }
        }
    }

     /**
      * Shows the reusable confirmation window with strMsg. On confirm the value goes through
      * checkedPwd, and for location 0xF0 MainControlActivity is finished right after checkedPwd
      * returns.
      */
     fun sureCtrAction(iLocation: Int, iValue: Int, view: View, strMsg: String) {
        if (!::areaAddWindowHint2.isInitialized) {
            areaAddWindowHint2 = AreaAddWindowHint(getMContext(), R.style.dialog_style)
        }
        areaAddWindowHint2.updateContent(strMsg)
        areaAddWindowHint2.setListener(object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(addr: String) {
                checkedPwd(iLocation, iValue, view)
                if(iLocation==0xF0){
                    MainControlActivity.getInstance()?.finish()
                }
            }
        })
        areaAddWindowHint2.show()
    }


    /**
     * 启动SendOTAAddrThread
     */
    private fun startSendFile(iStartAddr: Int) {
        isSendOTAFile = true

        // Copies the bundled 2322.bin out of assets to get a file path for the sender thread.
        var filePath = MiscUtil.copyAssetGetFilePath("2322.bin", getMContext())
        val file = File(filePath)

        // Uses the woperation created in startOTA and the start address from the 444 message.
        sendOTAAddrThread = SendOTAFileThread(handler, woperation, ConnectTypeActivity.getInstance().nowSelectDevice.getAddress(), file, iStartAddr, 500)

        sendOTAAddrThread?.start()
    }

    /**
     * Builds a new email window on each call and shows it; its listener does nothing.
     */
    fun sendEmailWindow(){
        sendEmailWindowHint = SendEmailWindowHint(this, R.style.dialog_style, getString(R.string.fason_youxiang), SendEmailWindowHint.PeriodListener { })
        if (sendEmailWindowHint!!.isShowing) {
            return
        } else {
            sendEmailWindowHint!!.show()
        }
    }

    /**
     * Hides the soft keyboard attached to the view's window; checkedPwd calls this before each
     * send.
     */
    fun hideInputMethodManager(view: View){
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Switches the view pager to its second page when a battery type event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun gettypeEventMessage(messageWrap: DianchileixingEvent){
        findViewById<ViewPager>(R.id.viewPager).currentItem = 1
    }
    /**
     * Unregisters the receiver, cancels pending callbacks on all three handlers, stops both
     * firmware threads, dismisses open dialogs and unregisters from EventBus last.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        OTASucceedHandler.removeCallbacks(OTASucceedRunnable)
        mHandler.removeCallbacks(historyTimeOut)

        handler.removeCallbacks(D7Runnable)
        handler.removeCallbacks(D8Runnable)
        mHandler.removeCallbacks(D1D2Runnable)
        handler.removeCallbacks(xieyiRunnable)
        // Each thread is asked to stop by clearing isRun and interrupting it; onDestroy does not
        // wait for it to end.
        if (getOTAAddrThread != null) {
            getOTAAddrThread?.isRun = false
            getOTAAddrThread?.interrupt()
        }
        if (sendOTAAddrThread != null) {
            sendOTAAddrThread?.isRun = false
            sendOTAAddrThread?.interrupt()
        }
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
        areaCountDownWindow.dismiss()
        handler.removeCallbacks(setOutTimeRunnable)
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
        handler.removeCallbacks(timeRunnable)
        EventBus.getDefault().unregister(this)
    }

    /**
     * This function closes the dropdown of the spinner.
     */
    fun hideSpinnerDropDown(spinner: Spinner?) {
        // The reflective call is wrapped, so a missing or inaccessible method only prints a stack
        // trace and leaves the dropdown as it is.
        try {
            //onDetachedFromWindow is not public, so it is called through reflection
            val method = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
            method.isAccessible = true
            method.invoke(spinner)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    internal fun updateJunHengState() {}
}
