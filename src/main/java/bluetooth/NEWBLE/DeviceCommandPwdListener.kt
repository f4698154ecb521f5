/*
 * Finishes a device command that was held back by the password dialog. It keeps the code, value,
 * view and message computed at the tap, marks the session as checked, and sends them through the
 * parent's activity.
 */
package bluetooth.NEWBLE

import android.view.View
import bluetooth.view.CheckPwdDialog

/**
 * 密码校验通过后记下已校验，再执行点击时算好的控制指令
 */
internal class DeviceCommandPwdListener(
    private val parent: DeviceCommandClickListener,
    private val iTag: Int,
    private val iNowValue: Int,
    private val view: View?,
    private val strMsg: String
) : CheckPwdDialog.onClickListener {
    override fun onClick(strEditText: String) {
        MainControlActivity.getInstance()?.isCheckedPwd = true
        // When built by DeviceCommandClickListener, the view is non-null, because a null view
        // already fails the hex parse there.
        parent.activity.sureCtrAction(iTag, iNowValue, view!!, strMsg)
    }

    /**
     * The click changed no state before the dialog, so cancelling needs no undo.
     */
    override fun onCancel() {
    }
}
