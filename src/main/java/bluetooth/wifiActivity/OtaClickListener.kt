/*
 * Handles taps on the versions row of page 5. If the control password has already been checked, it
 * starts the upgrade through the activity's startOTA at once. Otherwise it shows CheckPwdDialog,
 * and OtaPwdListener starts the upgrade after the password is accepted.
 */
package bluetooth.wifiActivity

import android.view.View
import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import alterio.HomeFragment

internal class OtaClickListener(val activity: WIFISetValueActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // When needOTA is false the click does nothing, and no password dialog appears.
        if (activity.needOTA) {
            // The !! throws when WIFIMainControlActivity has no instance, because the safe call
            // then yields null.
            val shouldContinue = WIFIMainControlActivity.getInstance()?.isCheckedPwd!!
            // startOTA runs directly only after the password has been checked.
            if (shouldContinue) {
                activity.startOTA()
            } else {
                val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                // This throws when no device is selected or the selected device has no cached
                // state.
                val deviceWorkInfo = DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]
                dialog.setOldPwd(deviceWorkInfo!!.strControlPwd)
                dialog.setOnClickListener(OtaPwdListener(this))
                dialog.show()
            }
        }
    }
}
