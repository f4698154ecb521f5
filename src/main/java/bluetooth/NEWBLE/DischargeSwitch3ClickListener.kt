/*
 * Toggles the discharge switch in activity.view3. The state read from the tapped view's tag is
 * inverted into a value for action 166, imgFangSwitch3's tag is set to the new state, and a start
 * or stop message is chosen. The action then goes to activity.sureCtrAction at once if
 * MainControlActivity reports a checked password. Otherwise it waits in
 * DischargeSwitch3PwdListener behind a CheckPwdDialog.
 */
package bluetooth.NEWBLE

import android.view.View
import android.widget.ImageView
import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper

internal class DischargeSwitch3ClickListener(val activity:SetValueActivity) : View.OnClickListener {
	override fun onClick(view:View) {
		val iNowValue: Int
		val strMsg: String
		// The tag holds the current on/off state as a string. True sends 0 and stores false, false
		// sends 1 and stores true.
		if(java.lang.Boolean.valueOf(view.tag.toString())!!) {
			iNowValue = 0
			val img3: ImageView =
				activity.view3.findViewById(R.id.imgFangSwitch3)
			// The tag changes before the password check; a cancelled password dialog puts it back.
			img3.setTag(false)
			strMsg = activity.getString(R.string.queding_tingfang)
			} else {
            // A missing tag prints as "null", which Boolean.valueOf reads as false, so such a
            // switch is turned on.
            iNowValue = 1
            val img: ImageView =
                activity.view3.findViewById(R.id.imgFangSwitch3)
            // Both branches set the tag on imgFangSwitch3 in view3, which is looked up here, not
            // taken from the tapped view.
            img.setTag(true)
            strMsg = activity.getString(R.string.queding_kaifang)
        }
			// Without a checked password, the same 166 action is deferred to the Pwd listener.
			if(MainControlActivity.getInstance()?.isCheckedPwd!!) activity.
				sureCtrAction(166, iNowValue, view, strMsg)
			else {
			val dialog = CheckPwdDialog(activity.
				mContext, R.style.dialog_style)
			// Throws if the selected device has no entry in deviceStateMap.
			dialog.setOldPwd(
				DataAnalysisHelper.
					deviceStateMap.
					get(ConnectTypeActivity.getInstance().nowSelectDevice.getAddress())
						!!.strControlPwd)
            // The listener gets the same 166, value, view and message, so a passed check sends
            // exactly this action and a cancel can restore the tag.
            dialog.setOnClickListener(
                DischargeSwitch3PwdListener(
                    this,
                    166,
                    iNowValue,
                    view,
                    strMsg
                )
            )
			dialog.show()
			}
	}
}
