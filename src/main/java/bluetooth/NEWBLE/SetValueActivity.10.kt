package bluetooth.NEWBLE

import android.view.View
import android.widget.ImageView
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import alterio.BaseActivity

class SetValueActivity : BaseActivity() {
    /**
     * Absolute position of the first byte held in contentByteArrayByReadSet, so each position is
     * shifted by it. For example, with 100, position 165 is read at index 65.
     */
    private val iStartLication: Int  //数组开始的下标
    lateinit var view3: View
    lateinit var view5: View

    /**
     * Refreshes the charge and discharge switch images on page 5 and page 3 from the
     * selected device's state. Each image's tag holds whether its switch is on.
     */
    fun updatePage5ByData() {
        // Throws if the selected device's address has no entry in deviceStateMap, or if the array
        // ends before position 165. The tag is a Boolean that is true when the byte is nonzero.
        view5.findViewById<ImageView>(R.id.imgChongSwitch).tag = (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
            [165-iStartLication] != 0)
        view3!!.findViewById<ImageView>(R.id.imgChongSwitch3).tag = (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
            [165-iStartLication] != 0)
        // Any nonzero byte counts as on, so the images always match the tags set above.
        if (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
            [165-iStartLication] != 0
        ) {
            view5!!.findViewById<ImageView>(R.id.imgChongSwitch).setImageResource(R.drawable.img_switch_open)
            view3!!.findViewById<ImageView>(R.id.imgChongSwitch3).setImageResource(R.drawable.img_switch_open)
        } else {
            view5!!.findViewById<ImageView>(R.id.imgChongSwitch).setImageResource(R.drawable.img_switch_close)
            view3!!.findViewById<ImageView>(R.id.imgChongSwitch3).setImageResource(R.drawable.img_switch_close)
        }

        // Position 166 follows the same rules as 165, for the discharge switches.
        view5.findViewById<ImageView>(R.id.imgFangSwitch).tag = (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
        [166-iStartLication] != 0)
        view3!!.findViewById<ImageView>(R.id.imgFangSwitch3).tag = (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
           [166-iStartLication] != 0)
        if (DataAnalysisHelper.deviceStateMap.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet
           [166-iStartLication] != 0
        ) {
            view5!!.findViewById<ImageView>(R.id.imgFangSwitch).setImageResource(R.drawable.img_switch_open)
            view3!!.findViewById<ImageView>(R.id.imgFangSwitch3).setImageResource(R.drawable.img_switch_open)
        } else {
            view5!!.findViewById<ImageView>(R.id.imgFangSwitch).setImageResource(R.drawable.img_switch_close)
            view3!!.findViewById<ImageView>(R.id.imgFangSwitch3).setImageResource(R.drawable.img_switch_close)
        }
    }

}
