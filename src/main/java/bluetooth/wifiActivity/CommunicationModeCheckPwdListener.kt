/*
 * All the work happens in one UI-thread run: mark the password accepted, show the prompt window
 * for data, then set the mode flag. The prompt joins three strings with no separator. Unlike the
 * other callbacks, getInstance() is called here without ?., so a null instance throws.
 */
package bluetooth.wifiActivity

import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R

/**
 * The password was accepted: marks it checked and offers the mode/protocol write, as the
 * already-checked path of CommunicationModeClickListener does.
 */
internal class CommunicationModeCheckPwdListener(
    private val listener: CommunicationModeClickListener,
    private val data: String
) : CheckPwdDialog.onClickListener {
    override fun onClick(pwd: String?) {
        val activity = listener.activity
        activity.runOnUiThread {
            WIFIMainControlActivity.getInstance().isCheckedPwd = true
            activity.setDataWindow(data, activity.getString(R.string.shifou_shezhi_xieyi) + activity.getString(R.string.tishi)
                    + activity.getString(R.string.xuanpei_gongneng), true)
            activity.isSetProtocolTypeCommunicationMode = true
        }
    }

    /**
     * Cancelling changes neither isCheckedPwd nor the mode flag.
     */
    override fun onCancel() {}
}
