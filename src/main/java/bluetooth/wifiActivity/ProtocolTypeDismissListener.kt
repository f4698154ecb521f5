/*
 * Dismiss callback for the protocol-type popup built in WIFISetValueActivity.initPopup; the picked
 * text stays as it is.
 */
package bluetooth.wifiActivity

import android.widget.PopupWindow

/**
 * A single shared instance. Closing the popup triggers no action.
 */
internal object ProtocolTypeDismissListener : PopupWindow.OnDismissListener {
    override fun onDismiss() {

    }

}
