package bluetooth.wifiActivity

import android.view.View

import bluetooth.view.CheckPwdDialog

class ChargeSwitchPwdListener internal constructor(
        private val listener: ChargeSwitchClickListener,
        private  val iTag: Int, private  val iNowValue: kotlin.jvm.internal.Ref.IntRef,private  val v: View, private  val strMsg: kotlin.jvm.internal.Ref.ObjectRef<String>) : CheckPwdDialog.onClickListener   {
    /**
     * Marks the password as checked, then sends the values captured at tap time.
     */
    override fun onClick(inputPwd: String) {
        WIFIMainControlActivity.getInstance()?.isCheckedPwd = true
        listener.activity.sureCtrAction(iTag, iNowValue.element, v!!, strMsg.element!!)
    }

    /**
     * Cancelling sends nothing and puts the listener's tag flip back.
     */
    override fun onCancel() {
        v.tag = iNowValue.element == 0
    }
}
