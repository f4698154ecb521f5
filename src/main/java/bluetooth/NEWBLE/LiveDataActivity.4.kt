package bluetooth.NEWBLE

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
import alterio.myView.ChangedianchiTypeDailog

// This part refreshes the live readings on screen (voltage, current, temperature,
// alarms and battery lists) from the device state of the currently selected device.
// Members used here but declared in other parts:
//   private fun showchangdianchitype()
//   private fun updateNowValue(iValue: Float)
//   private fun alarmInfoByNumber1(strState: String, iNumber: Int): ArrayList<String>
//   private fun alarmInfoByNumber2(strState: String, iNumber: Int): ArrayList<String>
//   private fun alarmInfoByNumber3(strState: String, iNumber: Int): ArrayList<String>
//   private fun alarmInfoByNumber4(strState: String, iNumber: Int): ArrayList<String>
class LiveDataActivity : BaseActivity() {
    /**
     * These lateinit properties must be assigned before updateUIByData runs, or the first access
     * throws UninitializedPropertyAccessException.
     */
    lateinit var changedianchiTypeDailog: ChangedianchiTypeDailog
    lateinit var graidAdapter: DianChiNumberAdapter
    lateinit var graidTemperAdapter: TemperListAdapter

    private val alarmInfoList = ArrayList<String>()

    /**
     * Every reading comes from the deviceStateMap entry for the selected device's address. The !!
     * throws NullPointerException if that entry is absent, so a state must exist before this runs.
     */
    private fun updateUIByData() {
        // Raw 853 is passed as 85.3.
        updateNowValue(
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[42] / 10.0f
        )
        // Raw current is offset by 30000 in 0.1 A steps. Raw 30125 gives 12.5 A and raw 29900
        // gives -10.0 A, so values below the offset show as negative.
        var d = (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .contentByteArrayByReadRun[41] - 30000) * 0.1
        // Locale.ENGLISH keeps the dot as the decimal separator so the string checks below can
        // match. For example, raw 3710 becomes "3.71". Because the comparison happens after
        // rounding, 3706 to 3714 all match too.
        val s = String.format(
            Locale.ENGLISH, "%.2f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadSet[12].toFloat() * 0.001f
        )
        val s1 = String.format(
            Locale.ENGLISH, "%.2f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadSet[14].toFloat() * 0.001f
        )
        // Current correction factor for specific device configurations
        if (s == "3.71" && s1 == "2.71") {
            // The factor is applied after the offset and scaling, and before formatting.
            d *= 3.472
        } else if (s == "3.72" && s1 == "2.72") {
            d *= 3.37
        }
        findViewById<TextView>(R.id.tvDLValue).text = String.format(Locale.ENGLISH, "%.1f", d) + "A"
        // Raw 532 shows as "53.2V".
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
        // Only the exact value 1 shows ON. Any other value, including 2 or negatives, shows OFF.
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
        // Millivolts are converted to volts, so raw 3312 shows as "3.312v".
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
        // Raw 1500 shows as "1.500kw".
        findViewById<TextView>(R.id.tvGongLv).text = String.format(
            Locale.ENGLISH, "%.3f",
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
                .contentByteArrayByReadRun[57].toFloat() / 1000.0f
        ) + "kw"

        // Each alarm word is a bit string; every '1' bit maps to an alarm text
        alarmInfoList.clear()
        // The list was cleared just above, so alarms never pile up across refreshes.
        val alarmInfo1 = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .alarmInfo1
        // The string is walked from last character to first, so alarms for higher positions are
        // listed first. Each character is passed with its index. An empty string adds nothing.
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
        findViewById<TextView>(R.id.tvAlarmMaxNumber).text = alarmInfoList.size.toString()
        // Old views are removed first so the shown rows always match alarmInfoList.
        findViewById<LinearLayout>(R.id.llAlarmInfo).removeAllViews()
        for (strAlarm in alarmInfoList) {
            val alarmInfoView = AlarmInfoView(mContext)
            alarmInfoView.setAlarmInfo(strAlarm)
            findViewById<LinearLayout>(R.id.llAlarmInfo).addView(alarmInfoView)
        }

        // At most 8 temperature sensors are shown
        var iTemperNumber = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .contentByteArrayByReadRun[50]
        // A count of zero or less leaves the loop empty. batteryTemperArray needs at least the
        // capped count of entries, because it is indexed without a size check.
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
        graidTemperAdapter.setDataList(temperList)

        // The cell count is not capped. Every slot gets a value from the fallback chain below.
        val iDianChiNumber = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            .contentByteArrayByReadRun[49]
        findViewById<TextView>(R.id.tvDianChiMaxNumber).text = iDianChiNumber.toString()
        val dianChiList = ArrayList<String>()
        for (i in 0 until iDianChiNumber) {
            // Fallback order is a fresh reading, then the value the adapter already shows at that
            // index, then "0.00V".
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
        // The old adapter list must be read before this call replaces it. Moving this line above
        // the loop would lose the last known values.
        graidAdapter.setDataList(dianChiList)

        // Values other than 0, 1 or 2 leave the previous battery type text unchanged.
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
            // This check runs on every refresh until a non-empty value is saved under the address
            // plus "//type".
            showchangdianchitype()
        }
    }
}
