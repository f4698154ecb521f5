/*
 * Callback for the password dialog opened by ChargeSwitchClickListener; it holds the command tag,
 * value, view and message captured at tap time.
 */
package bluetooth.wifiActivity

import android.view.View

import bluetooth.view.CheckPwdDialog

class ChargeSwitchPwdListener internal constructor(
        private val listener: ChargeSwitchClickListener,
        private  val iTag: Int, private  val iNowValue: Int, private  val v: View, private  val strMsg: String) : CheckPwdDialog.onClickListener   {
    /**
     * Marks the password as checked, then sends the values captured at tap time.
     */
    override fun onClick(inputPwd: String) {
        WIFIMainControlActivity.getInstance()?.isCheckedPwd = true
        listener.activity.sureCtrAction(iTag, iNowValue, v, strMsg)
    }

    /**
     * Cancelling sends nothing and puts the listener's tag flip back.
     */
    override fun onCancel() {
        // With iNowValue 1 the tag was false before the tap, so false is put back; iNowValue 0
        // puts back true.
        v.tag = iNowValue == 0
    }
}
