/*
 * Password-dialog callback for HeatingSwitchClickListener. It mirrors HeatingSwitch3PwdListener:
 * it marks the password checked, then opens the confirm window for the value fixed at tap time.
 */
package bluetooth.NEWBLE

import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper

internal class HeatingSwitchPwdListener(
	private val parent:HeatingSwitchClickListener,
	private val iNowValue:Int) : CheckPwdDialog.onClickListener {
	/**
	 * pwd is not read here.
	 */
	override fun onClick(pwd:String) {
		// The flag, the write data and the window are all handled inside this UI-thread runnable,
		// not in the callback itself.
		parent.activity.runOnUiThread(object:Runnable {
			override fun run() {
				// This is set before the window opens, so the next tap goes straight to the
				// window.
				MainControlActivity.getInstance()?.isCheckedPwd = true
				// Writes location 216 with the value fixed at tap time: 0 if calefaction was true,
				// 1 otherwise.
				val data = CreateCtrDataHelper.getWriteDataByLocNumber(216, iNowValue)
				val strMsg = parent.activity.getString(R.string.shifou_yao_kongzhi_jiare) +
					"\n" +
					parent.activity.getString(R.string.tishi) +
					parent.activity.getString(R.string.xuanpei_gongneng)
				parent.activity.setDataWindow(data, strMsg, true)
			}
		})
	}

	/**
	 * Cancelling sends nothing and leaves the flag as it was.
	 */
	override fun onCancel() {
	}
}
