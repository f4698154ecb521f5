/*
 * Tap handler for the heating switch on SetValueActivity. It reads the selected pack's calefaction
 * state from DataAnalysisHelper.deviceStateMap to choose the toggled value for location 216. If
 * MainControlActivity's isCheckedPwd flag is set, the confirm window opens at once. Otherwise
 * CheckPwdDialog is shown with the pack's stored control password, and HeatingSwitchPwdListener
 * finishes the same steps.
 */
package bluetooth.NEWBLE

import android.view.View
import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper

internal class HeatingSwitchClickListener(
	val activity:SetValueActivity) : View.OnClickListener {
	override fun onClick(view:View) {
		// Toggle: calefaction true gives 0 and false gives 1. Throws if the selected device has no
		// stored state.
		val iNowValue = if(DataAnalysisHelper.deviceStateMap
				.get(ConnectTypeActivity.getInstance().nowSelectDevice.getAddress())
				!!.calefaction)
			0
		else
			1
		// With a checked password, the window opens at once. Otherwise
		// HeatingSwitchPwdListener builds the same write after the dialog.
		if(MainControlActivity.getInstance()?.isCheckedPwd!!) {
			val data = CreateCtrDataHelper.getWriteDataByLocNumber(216, iNowValue)
			// The message joins three string resources, with a line break after the first.
			val strMsg = activity.
				getString(R.string.shifou_yao_kongzhi_jiare) +
				"\n" +
				activity.getString(R.string.tishi) +
				activity.getString(R.string.xuanpei_gongneng)
			activity.setDataWindow(data, strMsg, true)
		} else {
			// The dialog is built on activity.mContext with the shared dialog_style theme.
			val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
			// Throws if no state is stored for the selected device's address.
			dialog.setOldPwd(
				DataAnalysisHelper
					.deviceStateMap
					.get(ConnectTypeActivity.getInstance().nowSelectDevice.getAddress())
				!!.strControlPwd)
			// The value is fixed now, so a state change while the dialog is open does not change
			// what gets written.
			dialog.setOnClickListener(
				HeatingSwitchPwdListener(
                    this,
                    iNowValue
                )
            )
			dialog.show()
		}
	}
}
