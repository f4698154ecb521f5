package bluetooth.wifiActivity

import android.view.View

/**
 * Stateless, so one shared object serves every view it is set on.
 */
internal object WIFISetValueActivityInitUI5Click7 : View.OnClickListener {
    override fun onClick(v: View) {
        WIFILiveDataActivity.getInstance().getSecurityCode2()
    }
}
