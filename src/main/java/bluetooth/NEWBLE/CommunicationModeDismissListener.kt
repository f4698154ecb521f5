/*
 * Singleton popup dismiss listener; closing the popup triggers no action.
 */
package bluetooth.NEWBLE

import android.widget.PopupWindow

/**
 * 弹窗消失监听，不做处理
 */
internal object CommunicationModeDismissListener : PopupWindow.OnDismissListener {
    override fun onDismiss() {
    }
}
