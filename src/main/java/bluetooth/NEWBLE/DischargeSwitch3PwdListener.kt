/*
 * Receives the password-dialog outcome for one pending discharge tap on view3. It holds the
 * action, value, view and message captured at the tap.
 */
package bluetooth.NEWBLE

import bluetooth.view.CheckPwdDialog

internal class DischargeSwitch3PwdListener(
	private val parent:DischargeSwitch3ClickListener,
	private val iTag:Int,
	private val iNowValue:Int,
	private val view:android.view.View,
	private val strMsg:String) : CheckPwdDialog.onClickListener {
	/**
	 * Sets the checked flag, so later taps call sureCtrAction directly, then sends the pending
	 * action with its captured values.
	 */
	override fun onClick(pwd:String) {
		MainControlActivity.getInstance()?.isCheckedPwd = true
		parent.activity
			.sureCtrAction(iTag, iNowValue, view, strMsg)
	}

	override fun onCancel() {
		// A value of 0 means the switch was on before the tap, so the tag returns to true; 1
		// returns it to false.
		view.tag = iNowValue == 0
	}
}
