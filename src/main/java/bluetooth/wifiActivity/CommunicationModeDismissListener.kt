/*
 * Being a Kotlin object, its single instance can be handed to every popup.
 */
package bluetooth.wifiActivity

import android.widget.PopupWindow

/**
 * Dismissing the popup triggers nothing, so one stateless object serves all.
 */
internal object CommunicationModeDismissListener
    : PopupWindow.OnDismissListener {
    override fun onDismiss() {
    }
}
