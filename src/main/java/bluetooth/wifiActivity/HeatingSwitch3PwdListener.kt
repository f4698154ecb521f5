/*
 * Password-dialog callback for the heating switch on page 3 (HeatingSwitch3ClickListener). Once
 * CheckPwdDialog accepts, it records the check on WIFIMainControlActivity and opens the
 * confirmation window that writes iNowValue to register 0xd8. The value is fixed when the listener
 * is built, so the device state is not read again after the dialog.
 */
package bluetooth.wifiActivity

import bluetooth.view.CheckPwdDialog

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper

class HeatingSwitch3PwdListener internal constructor(
        private val listener: HeatingSwitch3ClickListener,
        private  val iNowValue: Int) : CheckPwdDialog.onClickListener {
    /**
     * Runs after the dialog accepts the password. It marks the password as checked so later taps
     * go straight to the confirmation window.
     */
    override fun onClick(inputPwd: String) {
        // The window is built on the UI thread, whatever thread the dialog calls back on.
        listener.activity.runOnUiThread({
            // With no WIFIMainControlActivity instance, the safe call skips the assignment, but
            // the write window below still opens.
            WIFIMainControlActivity.getInstance()?.isCheckedPwd = true

            val writeList =
                    CreateCtrDataHelper.getWriteDataByLocNumber(0xd8,
                            iNowValue)
            // The last argument true turns on the 15 s time-out once the user confirms.
            listener.activity.setDataWindow(
                    writeList,
                    listener.activity.getString(R.string.shifou_yao_kongzhi_jiare) + "\n" +
                            listener.activity.getString(R.string.tishi) +
                            listener.activity.getString(R.string.xuanpei_gongneng),
                    true)
        })

    }

    /**
     * Cancelling sends nothing and leaves isCheckedPwd unchanged.
     */
    override fun onCancel() {
    }
}
