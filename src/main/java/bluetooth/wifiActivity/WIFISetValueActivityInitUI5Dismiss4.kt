package bluetooth.wifiActivity

import android.widget.PopupWindow

/**
 * Dismissing the popup triggers nothing, so one stateless object serves all.
 */
internal object WIFISetValueActivityInitUI5Dismiss4
    : PopupWindow.OnDismissListener {
    override fun onDismiss() {
    }
}
