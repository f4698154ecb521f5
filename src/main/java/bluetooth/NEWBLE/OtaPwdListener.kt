/*
 * Password-dialog callback for OtaClickListener. Unlike the heating listeners, it calls startOTA
 * directly on the dialog's thread rather than posting to the UI thread.
 */
package bluetooth.NEWBLE

import bluetooth.view.CheckPwdDialog

internal class OtaPwdListener(
	private val parent:OtaClickListener) : CheckPwdDialog.onClickListener {
	/**
	 * Once the password is accepted, marks it checked and starts OTA.
	 */
	override fun onClick(pwd:String) {
		MainControlActivity.getInstance()?.isCheckedPwd = true
		parent.activity.startOTA()
	}

	override fun onCancel() {
	}
}
