/*
 * Callback for the password dialog opened by DischargeSwitch3ClickListener; it holds the command,
 * value, view and message chosen at tap time.
 */
package bluetooth.wifiActivity

import android.view.View
import bluetooth.view.CheckPwdDialog

internal class DischargeSwitch3PwdListener(
    private val outer: DischargeSwitch3ClickListener, private val tag: Int,
    private val nowValue: Int,
    private val view: View, private val msg: String
) : CheckPwdDialog.onClickListener {
    /**
     * Confirming sets isCheckedPwd, so later clicks skip the dialog. Then the captured command is
     * sent.
     */
    override fun onClick(strPwd: String) {
        WIFIMainControlActivity.getInstance()?.isCheckedPwd = true
        outer.activity.sureCtrAction(tag, nowValue, view, msg)
    }

    /**
     * Cancelling sends nothing and puts the view tag back to its state before the click.
     */
    override fun onCancel() {
        // nowValue 0 was chosen because the tag read true, so true is put back; nowValue 1 puts
        // back false.
        view.tag = nowValue == 0
    }
}
