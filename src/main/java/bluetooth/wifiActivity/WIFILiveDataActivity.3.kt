package bluetooth.wifiActivity

import android.text.Editable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import bluetooth.adapter.DianChiNumberAdapter
import bluetooth.adapter.TemperListAdapter
import bluetooth.view.AlarmInfoView
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.DataAnalysisHelper
import java.util.Locale
import alterio.BaseActivity
import alterio.HomeFragment

/**
 * Shows live values for the device selected in HomeFragment, read from
 * DataAnalysisHelper.deviceStateMap by its iotId.
 */
class WIFILiveDataActivity : BaseActivity() {
    /**
     * Both adapters must be assigned before updateUIByData runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var graidTemperAdapter: TemperListAdapter
    lateinit var graidAdapter: DianChiNumberAdapter

    private val alarmInfoList = ArrayList<String>()

    /**
     * 更新uI
     */
    private fun updateUIByData(
    ) {
        // Returns before any view changes when the settings array is empty. The `!!` calls throw
        // if no device is selected or the map has no entry for it.
        if ((DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadSet.size < 1)) {
            return
        }
        // Raw value is in tenths, e.g. 875 becomes 87.5.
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
        // Current carries a 30000 offset in 0.1 A steps, e.g. 30150 gives 15.0 and 29900 gives
        // -10.0.
        val lb2 = String.format(
            Locale.ENGLISH,
            "%.2f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadSet[14] as Int) * 0.001f,
        )
        // Matches the two-decimal strings, not the raw numbers, so any raw pair that formats to
        // these (e.g. 3710 and 2710) applies. Locale.ENGLISH keeps the '.' these literals need.
        if (lb1 == "3.71" && lb2 == "2.71") {
            // For example, 10.0 becomes 34.72 and shows as "34.7A".
            dianliu *= 3.472


        } else if (lb1 == "3.72" && lb2 == "2.72") {
            // Any other pair leaves the current unscaled.
            dianliu *= 3.37
        }


        val temp = findViewById<TextView>(R.id.tvDLValue)
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale is.
        temp.text = String.format(
            Locale.ENGLISH,
            "%.1f",

            dianliu,
        ) + "A"
        // Tenths of a volt, e.g. 536 shows "53.6V".
        val temp2 = findViewById<TextView>(R.id.tvDYValue)
        temp2.text = String.format(
            Locale.ENGLISH,
            "%.1f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[40] as Int) * 0.1,
        ) + "V"


        // Tenths of an amp-hour, e.g. 1000 shows "100.0Ah".
        val temp3 = findViewById<TextView>(R.id.tvRLValue)
        temp3.text = String.format(
            Locale.ENGLISH,
            "%.1f",
            (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[48] as Int) * 0.1,
        ) + "Ah"
        //充电开关
        val isCDMos =
            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[53]
        // Only exactly 1 counts as on. Any other value shows OFF.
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

        // The list is reused on each update and would pile up alarms if not cleared.
        alarmInfoList.clear()
        val strAlarmInfo1 = DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.alarmInfo1
        // Walks the characters from last to first and passes each one with its index. The list
        // holds this reversed order, group 1 first, then 2, 3 and 4.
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
        // The count covers all four groups together.
        findViewById<TextView>(R.id.tvAlarmMaxNumber).text = alarmInfoList.size.toString()
        // The old views are removed so each update does not add duplicates.
        findViewById<LinearLayout>(R.id.llAlarmInfo).removeAllViews()
        alarmInfoList.forEach {
            val view = AlarmInfoView(mContext)
            view.setAlarmInfo(it)
            findViewById<LinearLayout>(R.id.llAlarmInfo).addView(view)
        }
        var iTemperMaxNumber =
            ((DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[50]) as Int)
        // Capped at 8, so batteryTemperArray is read at indices 0 to 7 at most.
        if (iTemperMaxNumber > 8)
            iTemperMaxNumber = 8
        findViewById<TextView>(R.id.tvTemperMaxNumber).text = iTemperMaxNumber.toString()
        val list1 = ArrayList<Any>()
        for (i in 0 until iTemperMaxNumber) {
            list1.add(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.batteryTemperArray[i])
        }
        graidTemperAdapter.setDataList(list1)
        var iDianChiMaxNumber =
            ((DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49]) as Int)

        findViewById<TextView>(R.id.tvDianChiMaxNumber).text =
            iDianChiMaxNumber.toString()
        val list2 = ArrayList<Any>()

        // There is no cap here. A missing cell value falls back to the adapter's previous entry,
        // then to "0.00V", so the list always has exactly iDianChiMaxNumber items.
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


        // A value other than 0, 1 or 2 leaves the previous battery type text in place.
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

        // The key is iotId plus "//type". The prompt runs on every update for as long as the
        // stored value stays empty.
        if (DemoApplication.getInstance().getValueBySharedPreferences(HomeFragment.instance.nowCkDeviceInfoBean!!.iotId + "//type") == "") {
            showchangdianchitype()
        }

    }
}
