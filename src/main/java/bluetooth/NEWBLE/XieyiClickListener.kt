/*
 * Handles SetValueActivity's password dialog: confirming sets the password-checked flag and opens
 * the data window for strSendData; cancelling does nothing.
 */
package bluetooth.NEWBLE

import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R

class XieyiClickListener(private val activity: SetValueActivity, private val strSendData:String) :
    CheckPwdDialog.onClickListener {
    override fun onClick(strEditText: String) {
        // runOnUiThread keeps these view updates on the main thread whichever thread calls
        // onClick.
        activity.runOnUiThread {
            // When getInstance returns null, the flag is skipped but the window still opens.
            MainControlActivity.getInstance()?.isCheckedPwd = true
            activity.setDataWindow(strSendData, activity.getString(R.string.shifou_shezhi_xieyi) + activity.getString(R.string.tishi) + activity.getString(R.string.xuanpei_gongneng), true)
        }
    }

    override fun onCancel() {}
}
