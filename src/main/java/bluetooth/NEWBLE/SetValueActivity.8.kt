package bluetooth.NEWBLE

import android.annotation.SuppressLint
import android.text.Editable
import android.view.View
import android.widget.TextView
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import alterio.BaseActivity
import java.util.Locale

/**
 * Every read looks up the selected device's address in the state map with !!, so the device must
 * already have an entry. Fields cast "as Int?" must hold Int or null; fields cast "as Number" must
 * be non-null. Examples: capacity 1000 shows "100.0AH", cell voltage 3650 shows "3.650V".
 */
class SetValueActivity : BaseActivity() {

    internal lateinit var view2: View //功率页面的View
    private var view4: View? = null
    /**
     * Every index subtracts this value, so changing it shifts all fields read here.
     */
    private val iStartLication = 0   //平台因为表数据是从0位从的，所以要偏移；而我们是从1为开始，所以从0为起始位置

    /**
     * 更新功率页面V2数据
     */
    @SuppressLint("SetTextI18n")
    internal fun updatePage2ByData() {

        //电池类型
        val iRest = DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[137-iStartLication] as Int?
        when(iRest){
            // Only 0, 1 and 2 set text. Any other value, or null, leaves the previous text in
            // place, and the visibility check below hides it.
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
            // INVISIBLE keeps the view's layout space, so neighbouring views do not move when the
            // type is unknown.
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
            // 0xFFFF means no SOC value is available, so it is not scaled.
            view2.findViewById<TextView>(R.id.tvSOCV2).text =  "--"
        }else{
            // The raw value is in tenths of a percent, so 523 shows "52.3%".
            view2.findViewById<TextView>(R.id.tvSOCV2).text =  String.format(Locale.ENGLISH, "%.1f", (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[167-iStartLication] as Number).toFloat() * 0.1f) + "%"
        }
        //均压
        view2.findViewById<TextView>(R.id.tvJunYaV2).text  =  String.format(Locale.ENGLISH, "%.2f", (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[163-iStartLication] as Number).toFloat() * 0.001f) + "V"

        //均差
        view2.findViewById<TextView>(R.id.tvJunChaV2).text  =  String.format(Locale.ENGLISH, "%.2f", (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[164-iStartLication] as Number).toFloat() * 0.001f) + "V"

        //彩带1/2/3档
        view2.findViewById<TextView>(R.id.tvCaiDan1V2).text = (((DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[131-iStartLication] as Number).toInt() * 1).toString())
        // The ×1 leaves the raw integer unscaled, as for tier 1.
        view2.findViewById<TextView>(R.id.tvCaiDan2V2).text = (((DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[132-iStartLication] as Number).toInt() * 1).toString())
        view2.findViewById<TextView>(R.id.tvCaiDan3V2).text = (((DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[133-iStartLication] as Number).toInt() * 1).toString())
    }
}
