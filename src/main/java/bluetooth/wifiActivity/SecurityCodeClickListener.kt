/*
 * Handler for the upgrade button; it makes the same live-tab getSecurityCode2 call as
 * WIFISetValueActivity.startOTA.
 */
package bluetooth.wifiActivity

import android.view.View

/**
 * Stateless, so one shared object serves every view it is set on.
 */
internal object SecurityCodeClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        WIFILiveDataActivity.getInstance().getSecurityCode2()
    }
}
