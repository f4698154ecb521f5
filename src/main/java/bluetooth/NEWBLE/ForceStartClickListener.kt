/*
 * Asks for confirmation of a forced-control write, value 0 to location 0xD7, through
 * activity.setDataWindow. It never sends the frame itself. If the session already has a checked
 * password, the window opens at once. Otherwise a CheckPwdDialog loaded with the selected device's
 * control password opens the same window only after a successful check. The message joins the
 * question and a hint with a line break.
 */
package bluetooth.NEWBLE

import android.view.View
import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper

/**
 * 强制控制点击事件
 */
internal class ForceStartClickListener(private val activity: SetValueActivity) : View.OnClickListener {
    /**
     * Sends a forced-control write to location 0xD7 with value 0, behind a confirmation window.
     * The password dialog appears only until one check succeeds in the session.
     */
    override fun onClick(v: View) {
        // This value never changes; the same 0 is used in both paths.
        var iNowValue = 0
        //需要检测密码
        if (MainControlActivity.getInstance()?.isCheckedPwd!!) {
            //密码已校验，弹出设置确认框
            val sendData = CreateCtrDataHelper.getWriteDataByLocNumber(0xD7, iNowValue)
            // Only a frame and its text are handed over here; whether the write is sent is left to
            // setDataWindow.
            activity.setDataWindow(sendData, activity.getString(R.string.shifou_yao_kongzhi_qiangqi) + "\n" + activity.getString(R.string.tishi) + activity.getString(R.string.xuanpei_gongneng), true)
        } else {
            //密码未校验，弹出密码校验框
            val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
            // The dialog checks the input against the control password stored for the currently
            // selected device's address.
            dialog.oldPwd = DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.strControlPwd
            dialog.setOnClickListener(object : CheckPwdDialog.onClickListener { //密码检测结果
                override fun onClick(strEditText: String) {
                    // The window is opened through runOnUiThread, since Android views may only be
                    // touched on the UI thread.
                    activity.runOnUiThread {
                        // The flag is set before the window opens, so a second tap skips the
                        // password dialog even if this one is dismissed.
                        MainControlActivity.getInstance()?.isCheckedPwd = true
                        val sendData = CreateCtrDataHelper.getWriteDataByLocNumber(0xD7, iNowValue)
                        activity.setDataWindow(sendData, activity.getString(R.string.shifou_yao_kongzhi_qiangqi) + "\n" + activity.getString(R.string.tishi) + activity.getString(R.string.xuanpei_gongneng), true)
                    }
                }

                // Nothing was changed before the check, so cancelling needs no undo.
                override fun onCancel() {

                }
            })
            dialog.show()
        }
    }
}
