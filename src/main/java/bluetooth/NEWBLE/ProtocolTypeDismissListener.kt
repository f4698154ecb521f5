/*
 * A dismiss listener with no state, so one instance could serve any number of popups.
 */
package bluetooth.NEWBLE

import android.widget.PopupWindow

/**
 * Dismiss listener with an empty body, so closing the popup triggers no action.
 */
internal class ProtocolTypeDismissListener() : PopupWindow.OnDismissListener {
	override fun onDismiss() {

	}
}
