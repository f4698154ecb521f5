/*
 * Toggles the charge switch in activity.view5. It sends the opposite of the tapped view's tag
 * state to location 0xA5 via activity.sureCtrAction, after updating imgChongSwitch's tag and
 * picking a start or stop message. A session-wide checked-password flag in MainControlActivity
 * decides whether the action goes straight out or waits behind a CheckPwdDialog. That dialog holds
 * the selected device's stored control password.
 */
package bluetooth.NEWBLE

import android.view.View
import android.widget.ImageView
import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper

/**
 * 开关点击切换事件
 */
internal class ChargeSwitchClickListener(private val activity: SetValueActivity) : View.OnClickListener {
    /**
     * The clicked view's tag holds the current state. A click sends the opposite value to location
     * 0xA5: 1 when the tag is false, 0 when true.
     */
    override fun onClick(v: View) {
        // These are placeholders; each branch assigns both before they are used or captured.
        var iNowValue = 0
        var strMsg = ""
        // Only "true" in any case reads as on. A null or other tag prints as something else, reads
        // as off, and sends 1.
        if (v.tag.toString().toBoolean()) {
            iNowValue = 0
            // The tag on imgChongSwitch is flipped here, before any password check or
            // confirmation; a cancelled password dialog puts it back.
            activity.view5.findViewById<ImageView>(R.id.imgChongSwitch).tag = false
            strMsg = activity.getString(R.string.queding_tingchong)
        } else {
            iNowValue = 1
            activity.view5.findViewById<ImageView>(R.id.imgChongSwitch).tag = true
            strMsg = activity.getString(R.string.queding_kaichong)
        }
        //需要检测密码
        if (MainControlActivity.getInstance()?.isCheckedPwd!!) {
            //密码已校验，直接执行控制
            activity.sureCtrAction(0xA5, iNowValue, v, strMsg)
        } else {
            //密码未校验，弹出密码校验框
            val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
            // The !! throws when DataAnalysisHelper has no state for the selected address.
            dialog.oldPwd = DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.strControlPwd
            dialog.setOnClickListener(object : CheckPwdDialog.onClickListener { //密码检测结果
                override fun onClick(strEditText: String) {
                    // A correct password sets the session flag, so later controls skip this
                    // dialog.
                    MainControlActivity.getInstance()?.isCheckedPwd = true
                    // This callback closes over iNowValue and strMsg, so it sends exactly what was
                    // chosen at the tap.
                    activity.sureCtrAction(0xA5, iNowValue, v, strMsg)
                }

                override fun onCancel() {
                    // This undoes the early flip: a stop attempt, value 0, puts the tag back to
                    // true, and a start attempt puts it back to false.
                    v.tag = iNowValue == 0
                }
            })
            dialog.show()
        }
    }
}
