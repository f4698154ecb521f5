/*
 * Toggles the discharge switch in activity.view5. The tapped view's tag state is inverted into a
 * value for action 166, the imgFangSwitch tag is set to the new state, and a start or stop message
 * is picked. With a checked password in MainControlActivity the action is sent straight away.
 * Otherwise DischargeSwitchPwdListener holds it until a CheckPwdDialog, loaded with the selected
 * device's control password, succeeds.
 */
package bluetooth.NEWBLE

import android.view.View
import android.widget.ImageView
import bluetooth.view.CheckPwdDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper

internal class DischargeSwitchClickListener(val activity:SetValueActivity) : View.OnClickListener {
	override fun onClick(view:android.view.View) {
		val iNowValue: Int
		val strMsg: String
		// The tag holds the switch's current state as a boolean string. On means this tap sends 0,
		// off sends 1.
		if(java.lang.Boolean.valueOf(view.getTag().toString())!!) {
			iNowValue = 0
			val img2: ImageView =
				activity.view5.findViewById<ImageView>(R.id.imgFangSwitch)
			// The tag flips before confirmation; a cancelled password dialog puts it back.
			img2.setTag(false)
			strMsg = activity.getString(R.string.queding_tingfang)
		} else {
            // Any tag that is not "true" in some case, including a null tag printing as "null",
            // lands here and sends 1.
            iNowValue = 1
            val img: ImageView =
                activity.findViewById<ImageView>(R.id.imgFangSwitch)
            img.setTag(true)
            strMsg = activity.getString(R.string.queding_kaifang)
        }
		// Tag 166 goes out directly once a password was accepted; otherwise the dialog gates it.
		if(MainControlActivity.getInstance()?.isCheckedPwd!!) activity.sureCtrAction(166, iNowValue, view, strMsg)
		else {
			val dialog2 = CheckPwdDialog(activity
                .mContext, R.style.dialog_style)
            // Throws if no state is stored for the selected device's address.
            dialog2.setOldPwd(
                DataAnalysisHelper.
					deviceStateMap.
					get(ConnectTypeActivity.getInstance().nowSelectDevice.getAddress())
						!!.strControlPwd
            )
            // The pending action carries the tapped view and value, so a cancel restores that
            // view's tag.
            dialog2.setOnClickListener(
                DischargeSwitchPwdListener(
                    this,
                    166,
                    iNowValue,
                    view,
                    strMsg
                )
            )
			dialog2.show()
		}
}
}
