/*
 * Password-dialog callback for the upgrade row: acceptance starts the upgrade through the activity
 * held by OtaClickListener.
 */
package bluetooth.wifiActivity

import bluetooth.view.CheckPwdDialog

internal class OtaPwdListener(private val outer: OtaClickListener) : CheckPwdDialog.onClickListener {
    /**
     * Marks the password as checked before starting OTA.
     */
    override fun onClick(strPwd: String) {
        WIFIMainControlActivity.getInstance()?.isCheckedPwd = true
        outer.activity.startOTA()
    }

    override fun onCancel() {
    }
}
