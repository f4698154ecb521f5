/*
 * Completes or undoes one discharge tap on view5 from the password-dialog result. It holds the
 * values fixed at the tap.
 */
package bluetooth.NEWBLE

import bluetooth.view.CheckPwdDialog

internal class DischargeSwitchPwdListener(
	private val parent:DischargeSwitchClickListener,
	private val iTag:Int,
	private val iNowValue:Int,
	private val view:android.view.View,
	private val strMsg:String) : CheckPwdDialog.onClickListener {
	/**
	 * Sets the checked flag, so later taps skip the dialog, then runs the action deferred by the
	 * click.
	 */
	override fun onClick(pwd:String) {
		MainControlActivity.getInstance()?.isCheckedPwd = true
		parent.activity
			.sureCtrAction(iTag, iNowValue, view, strMsg)
	}

	override fun onCancel() {
		// Value 0 means the tap was turning the switch off, so cancelling puts the tag back to
		// true; 1 puts it back to false.
		view.tag = iNowValue == 0
	}
}
