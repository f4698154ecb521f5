package bluetooth.NEWBLE

import bluetooth.view.CheckPwdDialog
import kotlin.jvm.internal.Ref

internal class SetValueActivityInitUI510Pwd(
	protected val parent:SetValueActivityInitUI510,
	val iTag:Int,
	val iNowValue:Ref.IntRef,
	val view:android.view.View,
	val strMsg:Ref.ObjectRef<String>) : CheckPwdDialog.onClickListener {
	/**
	 * Sets the checked flag, so later taps skip the dialog, then runs the action deferred by the
	 * click.
	 */
	override fun onClick(pwd:String) {
		MainControlActivity.getInstance()?.isCheckedPwd = true
		this@SetValueActivityInitUI510Pwd.parent.activity
			.sureCtrAction(this.iTag, this.iNowValue.element, this.view, this.strMsg.element)
	}

	override fun onCancel() {
		view.tag = iNowValue.element == 0
	}
}
