package bluetooth.NEWBLE

import android.animation.ValueAnimator
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import bluetooth.circleprogress.CircleProgress
import bluetooth.circleprogress.DialProgress
import bluetooth.circleprogress.utils.MiscUtil
import bluetooth.view.AreaAddWindowHint
import com.aliyun.iot.demo.R
import alterio.BaseActivity
import java.util.ArrayList

class LiveDataActivity : BaseActivity() {

    private val SEND_TYPE_BOOT_REQUEST = 0
    private val SEND_TYPE_BOOT_CHECK = 0
    private val SEND_TYPE_FLASH_CLEAR = 0
    private val SEND_TYPE_BOOT_DATA = 0
    private val SEND_TYPE_BOOT_FINISH = 0

    private var SEND_TYPE_DEFAULT = 0//正常模式
    /**
     * Starts in normal mode, where a check reply only shows the hint dialog.
     */
    private var sendDataType = SEND_TYPE_DEFAULT

    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint

    private var OTARetryRunnable: Runnable? = null

    // 重试次数
    private var retrySum = 0

    private var shengjitag = false

    var oldDevice: Boolean = true //旧的设备

    var yiChang = 0

    private fun updateNowValue(iValue: Float) {
        when (iValue) {
            // 65535 is treated as "no reading". The needle goes back to -110, the same position
            // the mapping below gives for 0.
            65535.0f -> {//65535无效值
                findViewById<TextView>(R.id.tvNowValue).text = "--"

                findViewById<CircleProgress>(R.id.circle_progress_bar).setValue(0f)
                findViewById<DialProgress>(R.id.dial_progress_bar).setValue(0f)
                // Animates from the needle's current rotation, so a new value interrupts smoothly
                // from wherever the previous animation left it.
                startAnimator(findViewById<ImageView>(R.id.imgZhiZhen).rotation, -110f, 1000)
            }
            else -> {
                findViewById<TextView>(R.id.tvNowValue).text = MiscUtil.getSOCData(iValue) + "%"

                findViewById<CircleProgress>(R.id.circle_progress_bar).setValue(iValue)
                findViewById<DialProgress>(R.id.dial_progress_bar).setValue(iValue)

                // Maps a 0..100 value onto a 220-degree needle sweep from -110 to +110. For
                // example, 50 gives 50 / 100 * 220 - 110 = 0, which is straight up, and 100 gives
                // 110.
                var iRotation = iValue / 100 * 220 - 110
                startAnimator(findViewById<ImageView>(R.id.imgZhiZhen).rotation, iRotation, 1000)
            }
        }
    }

    private fun startAnimator(radianStart: Float, radianEnd: Float, animTime: Long) {
        val valueAnimator = ValueAnimator.ofFloat(radianStart, radianEnd)
        valueAnimator.duration = animTime
        valueAnimator.addUpdateListener { animation ->
            val f = java.lang.Float.valueOf(java.lang.String.valueOf(animation.animatedValue))
            findViewById<ImageView>(R.id.imgZhiZhen).setRotation(f)
        }
        valueAnimator.start()
    }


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


    fun setListViewHeightBasedOnChildren(listView: ListView) {
        // 获取ListView对应的Adapter
        val listAdapter = listView.adapter ?: return


        var totalHeight = 0

        for (i in 0 until listAdapter.count) {
            // listAdapter.getCount()返回数据项的数目
            val listItem = listAdapter.getView(i, null, listView)
            // measure(0, 0) passes UNSPECIFIED specs, so row heights ignore the ListView's real
            // width.
            listItem.measure(0, 0) // 计算子项View 的宽高
            totalHeight += listItem.measuredHeight+10  // 统计所有子项的总高度
        }


        val params = listView.layoutParams
        // Each row already carries +10 from the loop, and another 10 per row plus 20 is added
        // here. For example, 3 rows of 40 px with a 1 px divider give 150 + 2 + 30 + 20 = 202. An
        // empty adapter gives 20 minus one divider height.
        params.height = (totalHeight + (listView.dividerHeight * (listAdapter.count - 1))+10*listAdapter.count+20)
        listView.layoutParams = params
    }



    private fun runUpdateStep(iStep: Int, strData: String) {
        if (iStep == SEND_TYPE_BOOT_REQUEST) {//请求进入Boot，接收回复
            var deviceName = ""
            oldDevice = true
            // Reads the byte just before the last one in the hex reply. "5A" in either case marks
            // a new device. A reply shorter than 4 characters throws.
            if (strData.substring(strData.length - 4, strData.length - 2).equals("5A", true)) {
                oldDevice = false
                deviceName = "新设备"
            } else {
                deviceName = "旧设备"
            }
            Log.e("TAG", "onReceive: 新旧设备特征值" + strData.substring(strData.length - 4, strData.length - 2) + "，" + deviceName)

            retrySum = 0
            // Drops any pending retry so a stale resend cannot fire after the reply has been
            // handled.
            mHandler.removeCallbacks(OTARetryRunnable)

            fileSplit()
        } else if (iStep == SEND_TYPE_BOOT_CHECK) {//执行检查流程
            if (sendDataType == SEND_TYPE_DEFAULT) {
                // needShowHint is one-shot: the dialog shows at most once until the flag is set
                // again.
                if (needShowHint) {
                    // 显示弹窗
                    if (!checkBMSOTAWindowHint.isShowing) {
                        checkBMSOTAWindowHint.show()
                    }
                    needShowHint = false
                }
            } else {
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
            // The status byte is characters 8..9 of the hex reply, and 1 means the row was
            // accepted. A shorter reply or non-hex text throws.
            var oReplyStatus = strData.substring(8, 10)
            if ((oReplyStatus.toInt(16) != 1)) {
                // With yiChang at 0, 1 and 2 the row is resent, so the fourth consecutive failure
                // shows the failure dialog. No further retry is posted after that.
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
                // The row index only advances on an accepted reply. Resetting yiChang makes the
                // resend limit apply per row.
                OTADataListRow++
                yiChang=0
                // Once the last row is acknowledged, the next reply is handled as the finish step.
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
            // Finishing returns to normal mode, stops retries and clears the upgrade flag.
            sendDataType = SEND_TYPE_DEFAULT
            retrySum = 0
            mHandler.removeCallbacks(OTARetryRunnable)
            showToast(getString(R.string.shengji_jieshu))
            BMSOTAResult(true)
            loadingDialog.dismiss()
            shengjitag = false
        }
    }


    private var OTADataList: ArrayList<String> = ArrayList<String>()
    private var OTADataListRow = 0


    // 升级提示窗
    lateinit var BMSUpFail: AreaAddWindowHint


    private var needShowHint = false

    var historyTimeOut: Runnable = HistoryTimeOut(this)
        private set


    private fun alarmInfoByNumber1(strState: String, iNumber: Int): ArrayList<String> {
        var iCount = iNumber + 1
        var strAlarms: ArrayList<String> = arrayListOf()

        if (strState.equals("0")) {
            return strAlarms
        }

        // 16 - (iNumber + 1) reverses the index: iNumber 15 maps to case 0 and iNumber 0 maps to
        // case 15. Any strState other than "0" raises the alarm, and iNumber outside 0..15 yields
        // an empty list.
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

        // Only cases 0..11 exist here, so iNumber 0..3 never produce an alarm.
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

        when (16 - iCount) {
            // Only cases 0..9 exist here, so iNumber 0..5 produce nothing.
            0 -> strAlarms.add(mContext.getString(R.string.alarm_dianliu_mokuai))
            1 -> strAlarms.add(mContext.getString(R.string.alarm_neizongya_mokuai))
            2 -> strAlarms.add(mContext.getString(R.string.alarm_duanlu_baohu))
            3 -> strAlarms.add(mContext.getString(R.string.alarm_diya_jinchong))
            4 -> strAlarms.add(mContext.getString(R.string.alarm_gps_ruan_kaiguang))
            5 -> strAlarms.add(mContext.getString(R.string.alarm_chongdian_gui_lixiang))
            6 -> strAlarms.add(mContext.getString(R.string.alarm_reshikong))
            // This entry is a fixed string and is not taken from resources.
            7 -> strAlarms.add("Reserved")
            8 -> strAlarms.add(mContext.getString(R.string.alarm_junhengmokuaitongxunguzhang))
            9 -> strAlarms.add(mContext.getString(R.string.alarm_jiunhengtiaojianbumanzu))
            else -> {
            }
        }

        return strAlarms
    }




}
