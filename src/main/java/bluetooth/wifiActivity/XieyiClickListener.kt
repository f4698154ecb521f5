/*
 * Confirming the password dialog posts XieyiRunnable to the UI thread, ignoring pwd; cancelling
 * does nothing.
 */
package bluetooth.wifiActivity

import bluetooth.view.CheckPwdDialog

class XieyiClickListener(val activity: WIFISetValueActivity, val strSendData: String) : CheckPwdDialog.onClickListener {
    override fun onClick(pwd: String?) {
        activity.runOnUiThread(XieyiRunnable(this))
    }

    override fun onCancel() {}
}
