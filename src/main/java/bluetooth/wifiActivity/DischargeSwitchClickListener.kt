/*
 * Handles taps on the view5 discharge switch. The tapped view's tag gives the current state, and
 * imgFangSwitch's tag is flipped at once. Stopping pairs with queding_tingfang and starting with
 * queding_kaifang. Without an accepted password, a CheckPwdDialog checks the entry against the
 * selected device's control password. A DischargeSwitchPwdListener then sends the same command on
 * acceptance, or restores the tag on cancel.
 */
package bluetooth.wifiActivity

import android.view.View
import android.widget.ImageView
import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import alterio.HomeFragment

internal class DischargeSwitchClickListener(val activity: WIFISetValueActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val tag: Int
        val data: Int
        val info: String
        // The view's tag holds the current on/off state; the click toggles it
        if (v!!.tag.toString().toBoolean()) {
            data = 0
            // The tag flips before the password check; a cancelled dialog puts it back.
            activity.view5.findViewById<ImageView>(R.id.imgFangSwitch).tag = false
            info = activity.getString(R.string.queding_tingfang)
            // Both branches send the same tag; only data differs, 0 for off and 1 for on.
            tag = 166
        } else {
            data = 1
            activity.view5.findViewById<ImageView>(R.id.imgFangSwitch).tag = true
            info = activity.getString(R.string.queding_kaifang)
            tag = 166
        }
        // Once the password is checked, the command is sent without showing the dialog.
        val shouldContinue = WIFIMainControlActivity.getInstance()?.isCheckedPwd!!
        if (shouldContinue) {
            activity.sureCtrAction(tag, data, v, info)
        } else {
            val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
            // The !! on the selected device throws when none is chosen; a missing state entry
            // throws on the next line.
            val deviceWorkInfo = DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]
            dialog.setOldPwd(deviceWorkInfo!!.strControlPwd)
            dialog.setOnClickListener(DischargeSwitchPwdListener(this, tag, data, v, info))
            dialog.show()
        }
    }
}
