package bluetooth.NEWBLE

import android.widget.PopupWindow

/**
 * Dismiss listener with an empty body, so closing the popup triggers no action.
 */
internal class SetValueActivityInitUI51() : PopupWindow.OnDismissListener {
	override fun onDismiss() {

	}
}
