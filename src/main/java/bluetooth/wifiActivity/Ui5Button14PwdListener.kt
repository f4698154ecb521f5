package bluetooth.wifiActivity

import bluetooth.view.CheckPwdDialog

internal class Ui5Button14PwdListener(private val outer: Ui5Button14ClickListener) : CheckPwdDialog.onClickListener {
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
