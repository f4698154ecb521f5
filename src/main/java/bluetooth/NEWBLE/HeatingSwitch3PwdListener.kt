/*
 * Password-dialog callback for HeatingSwitch3ClickListener. On accept it sets
 * MainControlActivity's isCheckedPwd flag and opens the confirm window that writes the value
 * captured at construction.
 */
package bluetooth.NEWBLE

import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper

internal class HeatingSwitch3PwdListener(
	private val parent:HeatingSwitch3ClickListener,
	private val iNowValue:Int) : CheckPwdDialog.onClickListener {
	/**
	 * pwd is not read here.
	 */
	override fun onClick(pwd:String) {
		// Everything after the password check runs inside a runnable posted to the UI thread.
		parent.activity.runOnUiThread(object:Runnable {
			override fun run() {
				// This is set before the window opens, so later taps skip the password dialog.
				MainControlActivity.getInstance()?.isCheckedPwd = true
				// Location 216 receives the value chosen at click time: 0 when calefaction was
				// true, else 1.
				val data = CreateCtrDataHelper.getWriteDataByLocNumber(216, iNowValue)
				val strMsg = parent.
					activity.getString(R.string.shifou_yao_kongzhi_jiare) +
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
