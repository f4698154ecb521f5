package bluetooth.wifiActivity

import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.util.Log
import bluetooth.circleprogress.CircleProgress
import bluetooth.circleprogress.DialProgress
import bluetooth.circleprogress.utils.MiscUtil
import bluetooth.view.AreaAddWindowHint
import com.aliyun.iot.demo.R
import alterio.BaseActivity

class WIFILiveDataActivity: BaseActivity() {

    /**
     * Count of consecutive rejected replies for the current data row; reset when a row is
     * accepted.
     */
    var yiChang = 0

    /**
     * Assumed true until a boot-request reply carries the "5A" marker.
     */
    var oldDevice = true

    /**
     * One-shot flag: cleared as soon as the hint has been handled once.
     */
    private var needShowHint = false

    /**
     * Index into OTADataList of the row currently being sent.
     */
    private var OTADataListRow = 0

    lateinit var BMSUpFail: AreaAddWindowHint

    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint


    private fun updateNowValue(iValue: Float){
        // 0xFFFF is treated as "no reading": the text shows "--", both progress views go to 0 and
        // the needle returns to -110°, the same position as 0%.
        if (iValue == 0xFFFF.toFloat()){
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
            var imgZhiZhen = findViewById<ImageView>(R.id.imgZhiZhen)
            // 指针在 -110° 到 110° 之间按百分比转动
            startAnimator(imgZhiZhen.rotation,(iValue / 100f * 220f) - 110f,1000)
        }
    }

    /**
     * Starting from the current rotation lets a new value take over from wherever the needle is,
     * without a jump.
     */
    private fun startAnimator(start: Float, end: Float, animTime: Long){
        var stepValueAnimator = ValueAnimator.ofFloat(start, end)
        stepValueAnimator.duration = animTime
        stepValueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator) {
                var tempFloat = animation.animatedValue.toString().toFloat()
                // The view is looked up on every frame rather than captured.
                findViewById<ImageView>(R.id.imgZhiZhen).rotation = tempFloat
            }

        })
        stepValueAnimator.start()
    }

    override fun onResume() {
        super.onResume()
    }

    fun setListViewHeightBasedOnChildren(listView:ListView) {
        var listAdapter = listView.getAdapter();
        // Without an adapter the ListView height is left unchanged.
        if (listAdapter != null) {
            var totalHeight = 0;
            var count = listAdapter.getCount();
            for (i in 0 until count) {
                var listItem = listAdapter.getView(i, null, listView);
                // measure(0, 0) measures each row with unspecified size, so the height it reports
                // is the row's own wanted height.
                listItem.measure(0, 0);
                totalHeight += (listItem.measuredHeight+10);
            }
            val params = listView.layoutParams
            // The 10 px per row is added once in the loop and again here, plus 20; e.g. 3 rows of
            // 50 px with 1 px dividers give 180 + 2 + 30 + 20 = 232.
            params.height = (totalHeight + listView.dividerHeight * (listAdapter.count-1)+listAdapter.getCount()*10+20)
            listView.setLayoutParams(params);

        }
    }

    /**
     * Reset to 0 whenever a reply moves the update forward.
     */
    private var retrySum = 0

    val historyTimeOut: Runnable = HistoryTimeOut(this)

    private val OTADataList = ArrayList<String>()


    private fun runUpdateStep(iStep: Int, strData: String) {
        if (iStep == SEND_TYPE_BOOT_REQUEST) {
            //比较新旧设备特征值
            oldDevice = true

                var strNewOldEqui: String
                // The device marker is the two hex chars just before the last two, e.g. "...5A3C"
                // gives "5A" (case-insensitive); strData shorter than 4 chars throws here.
                if (strData.substring(strData.length - 4, strData.length - 2).equals("5A", true)) { //新设备
                    oldDevice = false
                    strNewOldEqui = "新设备"
                } else { //旧设备
                    strNewOldEqui = "旧设备"
                }
                Log.e("TAG", "onReceive: 新旧设备特征值" + strData.substring(strData.length - 4, strData.length - 2) + "，" + strNewOldEqui)
                retrySum = 0
                // A pending retry is cancelled so it cannot resend the boot request after the
                // reply has arrived.
                mHandler.removeCallbacks(OTARetryRunnable)
                fileSplit()

        } else if (iStep == SEND_TYPE_BOOT_CHECK) { //升级检查应答

            // A check reply outside an update only raises the hint once, and only while
            // needShowHint is set; it never advances the update.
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
                // Removing before posting keeps a single pending OTARetryRunnable, which sends the
                // step just stored in sendDataType.
                mHandler.removeCallbacks(OTARetryRunnable)
                mHandler.post(OTARetryRunnable)

            }
        } else if (iStep == SEND_TYPE_FLASH_CLEAR) { //升级清Flash数据应答

            //检查升级应答数据包，看是否能固件更新下一步
            if (!analysisBMSOTAReply(strData)){ //解析数据包 失败
                return
            }

            sendDataType = SEND_TYPE_BOOT_DATA
            retrySum = 0
            mHandler.removeCallbacks(OTARetryRunnable)
            mHandler.post(OTARetryRunnable)

        } else if (iStep == SEND_TYPE_BOOT_DATA) { //升级数据传输应答

            //检查升级应答数据包，看是否能固件更新下一步
            if (strData.substring(8,10).toInt(16) != 1){ //解析数据包 失败

                // yiChang counts rejections of the same row: three resends (yiChang 1, 2, 3) are
                // tried, and only the fourth rejection shows BMSUpFail, without posting another
                // send.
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

            // The row index advances only after an accepted reply, so a resend always repeats the
            // same row.
            OTADataListRow++

            if (OTADataListRow >= OTADataList.size) {
                sendDataType = SEND_TYPE_BOOT_FINISH
            }

            // The failure budget is per row, so it is reset after each accepted row.
            yiChang=0

            retrySum = 0
            mHandler.removeCallbacks(OTARetryRunnable)
            mHandler.post(OTARetryRunnable)

        } else if (iStep == SEND_TYPE_BOOT_FINISH) { //升级结束应答

            //检查升级应答数据包，看是否能固件更新下一步
            if (!analysisBMSOTAReply(strData)){ //解析数据包 失败
                return
            }
            // Back in the default state, so later check replies no longer drive the update; no
            // retry is posted after the finish.
            sendDataType = SEND_TYPE_DEFAULT
            retrySum = 0
            mHandler.removeCallbacks(OTARetryRunnable)
            showToast(getString(R.string.shengji_jieshu))
            BMSOTAResult(true)
            loadingDialog.dismiss()
        }

    }

    /**
     * Current update step; SEND_TYPE_DEFAULT means no update is in progress.
     */
    private var sendDataType = SEND_TYPE_DEFAULT

    /**
     * All seven sections are switched together; GONE also removes the space they take in the
     * layout.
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
     * Returns an empty list when strState is "0" or iNumber is outside 0..15, otherwise a list of
     * exactly one alarm text.
     */
    private fun alarmInfoByNumber1(strState: String, iNumber: Int): java.util.ArrayList<String>{
        var alUserData = java.util.ArrayList<String>()
        when (strState) {
            "0" -> {

            }
            else -> {
                // Bit positions are reversed: iNumber 15 selects case 0 and iNumber 0 selects case
                // 15.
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

    private fun alarmInfoByNumber2(strState: String, iNumber: Int): java.util.ArrayList<String>{
        var alUserData = java.util.ArrayList<String>()
        when (strState) {
            "0" -> {

            }
            else -> {
                // Only cases 0..11 exist, so iNumber 0..3 always gives an empty list.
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

    private fun alarmInfoByNumber4(strState: String, iNumber: Int): java.util.ArrayList<String>{
        var alUserData = java.util.ArrayList<String>()
        when (strState) {
            "0" -> {

            }
            else -> {
                // Only cases 0..9 exist, so iNumber 0..5 always gives an empty list.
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
                        // This entry is a fixed literal and is not taken from string resources, so
                        // it is not localized.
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




}
