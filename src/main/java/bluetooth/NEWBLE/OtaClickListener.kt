/*
 * Tap handler for the upgrade button. Taps do nothing unless needOTA is set. Otherwise OTA starts
 * at once, or CheckPwdDialog is shown with the pack's stored control password and OtaPwdListener
 * starts it after acceptance.
 */
package bluetooth.NEWBLE

import android.view.View
import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper

internal class OtaClickListener(
	val activity:SetValueActivity) : View.OnClickListener {
	override fun onClick(view:View) {
		// Taps do nothing unless needOTA is set. OTA starts at once if the password was already
		// checked, otherwise after the dialog.
		if(activity.needOTA) {
			// The !! throws when MainControlActivity has no instance, because the safe call then
			// yields null.
			if(MainControlActivity.getInstance()?.isCheckedPwd!!) activity.startOTA()
			else {
				val dialog = CheckPwdDialog(activity.
					mContext, R.style.dialog_style)
				// The !! throws when no state is stored for the selected pack's address.
				dialog.setOldPwd(
					DataAnalysisHelper.
						deviceStateMap.
						get(ConnectTypeActivity.getInstance().nowSelectDevice.getAddress())
				!!.strControlPwd)
                dialog.setOnClickListener(
                    OtaPwdListener(
                        this
                    )
                )
				dialog.show()
			}
		}
	}
}
