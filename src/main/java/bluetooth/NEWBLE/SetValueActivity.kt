package bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewPager
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import bluetooth.adapter.SelectTypeAdapter
import bluetooth.otaHelp.GetOTAAddrThread
import bluetooth.otaHelp.SendOTAFileThread
import bluetooth.otaHelp.WriterOperation
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.AreaCountDownWindow
import bluetooth.view.SendEmailWindowHint
import alterio.BaseActivity

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.junhengbao.R as JunhengbaoR
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import java.util.ArrayList

class SetValueActivity : BaseActivity() {


    //ViewPager标签页
    private var view1: View? = null
    var view2: View? = null
    var view3: View? = null
    private var view4: View? = null
    var view5: View? = null
    //是否请求完成回复 true为完成
    private var writeReply = false
    //发送地址
    private var sendLocation  = 0
    //发送数据
    private var sendValue = 0
    var areaAddWindowHint2: AreaAddWindowHint? = null
    private var sendEmailWindowHint: SendEmailWindowHint? = null
    private var isSendOTAFile = false
    var needOTA = false
    var getOTAAddrThread: GetOTAAddrThread? = null
    var sendOTAAddrThread: SendOTAFileThread? = null
    private var  isProtocolTypeSecondClick = false
    private var  isCommunicationModeSecondClick = false

    private var woperation: WriterOperation? = null

    lateinit var communicationModeArray: Array<String>
    lateinit var protocolTypeArray: Array<String>
    private var pagerList = ArrayList<View>()
    private var titleList = ArrayList<TextView>()
    private var titleRelativeList = ArrayList<RelativeLayout>()
    private var lineList = ArrayList<TextView>()
    //viewPager的处于的位置
    private var iNowSelectPager = 0
    private val iStartLication = 0x80

    private var areaCountDownWindow: AreaCountDownWindow? = null
    private var ss: SpannableString? = null
    private var D7SendSum = 0

    //关于协议类型与通信模式切换

    //协议类型切换
    private val protocolTypeData  = ArrayList<String>()
    private var selectProtocolTypeAdapter: SelectTypeAdapter? = null
    //通信模式切换
    private val communicationModeData  = ArrayList<String>()
    private var selectCommunicationModeAdapter: SelectTypeAdapter? = null
    private var typetag = false


    //顶部标签界面切换监听事件
    private val pageChange = object : ViewPager.OnPageChangeListener {

        //有选择页面时,切换标签颜色
        override fun onPageSelected(arg0: Int) {
            Log.e("界面切换", " 界面选择：" + arg0)
            // The current page is stored before the highlight step so that other code sees the new
            // position.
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
        var value  = 0
        when(v?.id){
            JunhengbaoR.id.tvDanGuoS1 ->            {
                val eValue = findViewById<EditText>(R.id.tvDanGuoE1).text.toString()
                // An empty field ends the click silently, with no toast and no send.
                if(eValue == ""){
                    return@OnClickListener
                }
                // The scale is 1000 and toInt() truncates, so 3.7 gives 3700 and 0.0015 gives 1.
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
                // The scale is 10 here, so 12.34 gives 123.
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
                // The entry is subtracted from an offset of 3000 and scaled by 10, so 5 is sent as
                // 29950 and 0 as 30000.
                value = ((3000 - eValue.toFloat()) * 10).toInt()
            }

            JunhengbaoR.id.tvFangGuoS1 -> {
                val eValue = findViewById<EditText>(R.id.tvFangGuoE1).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                // The entry is added to the same 3000 offset, so 5 is sent as 30050; this and the
                // field above share one number line.
                value = ((3000 + eValue.toFloat()) * 10).toInt()
            }
        }
        // An id not listed above leaves value at 0, and 0 is still passed to the check.
        if (checkSetContent(value)) {
            checkedPwd(iLocation, value ,v!!)
        }
    }

    //设置按钮点击事件
    private val onSetClickListener2 = View.OnClickListener { v ->
        val iLocation = v?.tag.toString().toInt(16)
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
                // A scale of 1 sends the whole part only, so 7.9 gives 7.
                value = (eValue.toFloat() * 1).toInt()
            }

            JunhengbaoR.id.tvSOCS2 -> {
                val eValue = findViewById<EditText>(R.id.tvSOCE2).text.toString()
                if (eValue == "") {
                    return@OnClickListener
                }
                // Only values up to 100 get through; 55 is then scaled and sent as 550.
                if (eValue.toInt() > 100) {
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
                value = (eValue.toFloat() * 1000).toInt()

                // This field skips checkSetContent and always goes straight to the password step.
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
        var value = 0


        when(v?.id){
            JunhengbaoR.id.tvChongGaoS4 ->{
                   val eValue   =    findViewById<EditText>(R.id.tvChongGaoE4).text.toString()
                if(eValue == ""){
                    return@OnClickListener
                }
                // The +40 offset lets negative entries go out as non-negative numbers: -10 becomes
                // 30 and -40 becomes 0. toInt() truncates toward zero, so -10.5 gives 29.5 and
                // then 29.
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
                    // This field has no +40 offset, unlike the set-points around it; 5.6 is sent
                    // as 5.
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
                    value = (eValue.toFloat() * 1).toInt()
            }
        }

        if (checkSetContent(value)) {
            checkedPwd(iLocation, value ,v!!)
        }
    }


    private val onSetClickListener5 = View.OnClickListener { v ->
    }


    private val iUpdateLog = 111
    private val iUpdateStop = 222

    private val iRecvLog = 333
    private val iSendFile = 444


    private var broadcastReceiver: BroadcastReceiver = SetValueBroadcastReceiver(this)
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so these
     * messages run on that thread.
     */
    private val handler = object : Handler() {
        // Posted Runnables also arrive here with what = 0; super runs them and none of the codes
        // below match, so these codes must stay nonzero.
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            val iFlag = msg.what
            if (iFlag == iUpdateLog) {

                // The message object carries the progress number and the percent sign is added
                // here, so 42 shows as "42%".
                loadingDialog.showAndMsg(msg.obj.toString() + "%")


            } else if (iFlag == iUpdateStop) {

                MainControlActivity.getInstance().setOTAing(true)

                // Both thread references are cleared so a later transfer starts with new threads.
                isSendOTAFile = false
                //OTA的传输结束    可以重新读取数据
                getOTAAddrThread = null
                sendOTAAddrThread = null
                Log.e("TAG", "dispatchMessage: 222" + msg.obj.toString())

                // The success runnable runs 5000 ms after the transfer ends, not right away.
                OTASucceedHandler.postDelayed(OTASucceedRunnable, 5000)

            } else if (iFlag == iRecvLog) {
                val msgStr = msg.obj.toString()
                Log.e("TAG", "dispatchMessage: 333" + msgStr)
                loadingDialog.showAndMsg(msgStr)
            } else if (iFlag == iSendFile) {
                // The start address arrives as a decimal string in msg.obj; anything else makes
                // toInt() throw.
                val iStartAddr = msg.obj.toString().toInt()
                startSendFile(iStartAddr)
            }
        }
    }



    /**
     * This is a separate Handler, so postDelayed success runs are not routed through the dispatch
     * codes above.
     */
    private var OTASucceedHandler = Handler()
    private var OTASucceedRunnable: Runnable = OTASucceedRunnableTask(this)

    /**
     * 判断历史是否超时
     */
    private var historyTimeOut: Runnable = HistoryTimeOutTask(this)


    private var D7Runnable: Runnable = object : Runnable {
        override fun run() {

            // Sends at most three 0xD7 queries, one second apart, while D7SendSum stays below 3.
            if (D7SendSum < 3) {

                // The D7 flag is set again before every query in the chain.
                DataAnalysisHelper.setD7(true)
                val D7data = CreateCtrDataHelper.getReadDataByLocNumber(0xD7, 1)

                Log.e("SetValieActivity", "run: 查询强启:" + D7data)
                val bleCombination = ConnectTypeActivity.getInstance().bleCombination
                val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                // The query is sent only when a connection exists for the selected address. The
                // retry is still scheduled and counted without one.
                if (bleCombination.get(nowSelectDevice.address) != null) {
                    bleCombination.get(nowSelectDevice.address)!!.startSendData(D7data)

                }
                // The retry is rescheduled before the counter is raised. The third run raises it
                // to 3, so the fourth run does nothing and stops the chain.
                handler.postDelayed(this, 1000)
                D7SendSum++

            }

        }

    }

    private var D8Runnable: Runnable = D8RunnableTask()


    private var shijiRunnable: Runnable = ShijiRunnableTask()

    private var D1D2Runnable: Runnable = D1D2RunnableTask()
    private var XiyiRunnable: Runnable = XiyiRunnableTask()
    private var setOutTimeRunnable: Runnable = SetOutTimeRunnableTask(this)


    private var timeRunnable: Runnable = object : Runnable {
        override fun run() {
            // The work is handed to runOnUiThread, so it runs on the UI thread whatever thread
            // starts this runnable.
            runOnUiThread(TimeRunnableRunTask())

        }

    }
}
