package bluetooth.NEWBLE

import android.view.View
import android.widget.TextView
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import java.util.Locale
import kotlin.math.abs
import alterio.BaseActivity

class SetValueActivity : BaseActivity() {

    /**
     * Register indices below are absolute positions minus this start offset.
     */
    private val iStartLication = 0

    /**
     * Must be assigned before updatePage1ByData runs, or access throws.
     */
    private lateinit var view1: View
    lateinit var view3: View

    // Refreshes the voltage and current readouts on the first page from the latest device data.
    // A raw value of 65535 is shown as "--".
    fun updatePage1ByData() {
        // Each readout looks up the selected device's entry again; !! throws if the map has no
        // entry for that address. Raw 3650 → "3.650V".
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
        // The cast to Int? requires the stored element to be an Int or null; any other type throws
        // before the 65535 check runs.
        if(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[144-iStartLication] as Int? != 65535)
            // Scaled at 0.1 V per unit, so 560 → "56.0V".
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
        // Scaled by 0.001 but printed with one decimal, so 320 → 0.32 → "0.3V".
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
        // Current is stored with a 3000 A offset at 0.1 A per unit and shown as its magnitude, so
        // 31000 → 100.00A and 29000 → 100.00A alike; the sign is dropped.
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

}
