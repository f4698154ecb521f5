/*
 * Asks to toggle heating for the selected device. The opposite of its stored calefaction state is
 * written to location 216, through a confirmation window from activity.setDataWindow. A
 * CheckPwdDialog gates this until MainControlActivity records a successful password check. The
 * state is read from DataAnalysisHelper's map, not from a view tag, so no tag needs restoring.
 */
package bluetooth.NEWBLE

import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper

internal class HeatingSwitch3ClickListener(
	val activity:SetValueActivity) : android.view.View.OnClickListener {
	override fun onClick(view:android.view.View) {
		// Inverts calefaction: true writes 0, false writes 1. The !! throws when the selected
		// address has no stored state.
		val iNowValue = if(DataAnalysisHelper.deviceStateMap
				.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!
				.calefaction)
			0
		else
			1
		// This branch and HeatingSwitch3PwdListener build the same write and message; only the
		// password gate differs.
		if(MainControlActivity.getInstance()?.isCheckedPwd!!) {
			val data = CreateCtrDataHelper.getWriteDataByLocNumber(216, iNowValue)
			val strMsg =activity.
                    getString(R.string.shifou_yao_kongzhi_jiare) +
				"\n" +
				activity.getString(R.string.tishi) +
				activity.getString(R.string.xuanpei_gongneng)
			// The frame and message go to setDataWindow, which presents them for confirmation
			// instead of sending directly.
			activity.setDataWindow(data, strMsg, true)
		} else {
			val dialog = CheckPwdDialog(
				activity.mContext, R.style.dialog_style)
			// This also uses !!, so a missing state for the address throws here too.
			dialog.setOldPwd(
                DataAnalysisHelper
					.deviceStateMap
					[ConnectTypeActivity.getInstance().nowSelectDevice.address]
						!!.strControlPwd)
			dialog.setOnClickListener(
                HeatingSwitch3PwdListener(this, iNowValue)
            )
			dialog.show()
		}
	}
}
