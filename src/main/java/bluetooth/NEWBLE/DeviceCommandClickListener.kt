/*
 * Sends a device command taken from the tapped view's hex tag through activity.sureCtrAction. The
 * confirmation text is chosen by code, and the value is 1 only for code 240. Without a checked
 * password, a CheckPwdDialog holding the device's stored control password passes the
 * already-computed command to DeviceCommandPwdListener, which sends it on success. No tag is
 * changed here, so a cancelled dialog has nothing to undo.
 */
package bluetooth.NEWBLE

import android.view.View
import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper

//多功能（发送指令才使用的到）
class DeviceCommandClickListener(val activity: SetValueActivity) : View.OnClickListener{
    override fun onClick(v: View?) {
        val iNowValue: Int
        val strMsg: String

        // The tag is a hex command code, e.g. "F0" parses to 240. A null view gives "null", which
        // toInt(16) rejects with NumberFormatException.
        val parseInt = v?.tag.toString().toInt(16)
        // Codes 243, 240 and 242 pick the confirmation text; any other code is sent with an empty
        // message.
        when (parseInt) {
            243 -> {
                strMsg = activity.getString(R.string.queding_huifu)
            }
            240 -> {
                strMsg = activity.getString(R.string.queding_chongqi)
            }
            // For example, the tag "F2" parses to 242, picks queding_qingling and sends value 0.
            242 -> {
                strMsg = activity.getString(R.string.queding_qingling)
            }
            else -> {
                // An unknown code still goes out, with an empty confirmation message.
                strMsg = ""
            }
        }
        // Only code 240 sends value 1; every other code sends 0.
        iNowValue = if (parseInt == 240) {
            1
        } else {
            0
        }
        //需要检测密码
        if (MainControlActivity.getInstance()?.isCheckedPwd!!) {
            //密码已校验，直接执行控制
            activity.sureCtrAction(parseInt, iNowValue, v!!, strMsg)
        } else {
            //密码未校验，弹出密码校验框
            val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
            // The !! throws when no state is stored for the selected device's address.
            dialog.oldPwd = DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.strControlPwd
            // The callback receives the code, value and message already computed, so a passed
            // check sends the same command.
            dialog.setOnClickListener(DeviceCommandPwdListener(this,parseInt,iNowValue,v,strMsg))
            dialog.show()
        }
    }
}
