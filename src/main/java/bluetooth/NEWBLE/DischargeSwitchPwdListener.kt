package bluetooth.NEWBLE

import bluetooth.view.CheckPwdDialog
import kotlin.jvm.internal.Ref

internal class DischargeSwitchPwdListener(
	private val parent:DischargeSwitchClickListener,
	private val iTag:Int,
	private val iNowValue:Ref.IntRef,
	private val view:android.view.View,
	private val strMsg:Ref.ObjectRef<String>) : CheckPwdDialog.onClickListener {
	/**
	 * Sets the checked flag, so later taps skip the dialog, then runs the action deferred by the
	 * click.
	 */
	override fun onClick(pwd:String) {
		MainControlActivity.getInstance()?.isCheckedPwd = true
		parent.activity
			.sureCtrAction(iTag, iNowValue.element, view, strMsg.element)
	}

	override fun onCancel() {
		view.tag = iNowValue.element == 0
	}
}
