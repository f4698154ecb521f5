/*
 * Handles taps on the view3 charge switch. The tapped view's tag gives the current state, the tag
 * of imgChongSwitch3 is flipped at once, and the value and confirmation text are chosen. If
 * WIFIMainControlActivity already records an accepted password, command 165 goes straight to
 * sureCtrAction. Otherwise a CheckPwdDialog is given the selected device's control password and a
 * ChargeSwitch3PwdListener that carries the same arguments and can undo the flip.
 */
package bluetooth.wifiActivity

import android.view.View
import android.widget.ImageView

import bluetooth.view.CheckPwdDialog

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper

import alterio.HomeFragment

internal class ChargeSwitch3ClickListener(val activity: WIFISetValueActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val iNowValue: Int
        val strMsg: String
        // A tag of "true" in any case means on, so 0 is sent with queding_tingchong. Any other
        // tag, including null (which reads as "null"), sends 1 with queding_kaichong.
        if (java.lang.Boolean.parseBoolean(v!!.tag.toString())) {
            iNowValue = 0
            // The tag is flipped before the password check; a cancelled dialog puts it back.
            activity.view3.findViewById<ImageView>(R.id.imgChongSwitch3).tag = false
            strMsg = activity.getString(R.string.queding_tingchong)
        } else {
            iNowValue = 1
            activity.view3.findViewById<ImageView>(R.id.imgChongSwitch3).tag=true

            strMsg = activity.getString(R.string.queding_kaichong)
        }
        if (WIFIMainControlActivity.getInstance()?.isCheckedPwd!!) {
            activity.sureCtrAction(165, iNowValue, v, strMsg)
        } else {
            val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
            // Both !! throw when no device is selected in HomeFragment or the map holds no state
            // for its iotId.
            val strInputPwd = DataAnalysisHelper
                    .deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strControlPwd
            dialog.setOldPwd(strInputPwd)
            // The value and the message go into the callback unchanged.
            dialog.setOnClickListener(ChargeSwitch3PwdListener(this, 165, iNowValue, v, strMsg))
            dialog.show()

        }
    }
}
