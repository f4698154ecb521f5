package bluetooth.NEWBLE

import bluetooth.view.CheckPwdDialog

internal class SetValueActivityInitUI514Pwd(
	protected val parent:SetValueActivityInitUI514) : CheckPwdDialog.onClickListener {
	/**
	 * Once the password is accepted, marks it checked and starts OTA.
	 */
	override fun onClick(pwd:String) {
		MainControlActivity.getInstance()?.isCheckedPwd = true
		this@SetValueActivityInitUI514Pwd.parent.activity.startOTA()
	}

	override fun onCancel() {
	}
}
