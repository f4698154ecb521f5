/*
 * Password callback that, once the password is accepted, records the check on
 * WIFIMainControlActivity. It then offers a confirmation window that writes nowValue to register
 * 216 (0xd8, the register the heating switch listeners write), using the heating message and with
 * the time-out on.
 */
package bluetooth.wifiActivity

import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper

class HeatingWritePwdListener(private val activity: WIFISetValueActivity, private val nowValue: Int) :
    CheckPwdDialog.onClickListener {
    override fun onClick(strPwd: String) {
        // The flag update and window display both run on the UI thread.
        activity.runOnUiThread {
            WIFIMainControlActivity.getInstance()?.isCheckedPwd = true
            // Single-register write of nowValue at location 216.
            val data = CreateCtrDataHelper.getWriteDataByLocNumber(216, nowValue)
            // These are the same three strings the heating switch listeners join, here built with
            // a string template.
            activity.setDataWindow(data, "${activity.getString(R.string.shifou_yao_kongzhi_jiare)}\n${activity.getString(R.string.tishi)}${activity.getString(R.string.xuanpei_gongneng)}", true)
        }
    }

    /**
     * Cancelling sends no write.
     */
    override fun onCancel() {
    }
}
