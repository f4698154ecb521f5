/*
 * Holds one frame and its timeout flag. Confirming posts SendSetDataRunnable to the UI thread, and
 * it reads activity, data and outTime back from this object.
 */
package bluetooth.NEWBLE

import bluetooth.view.AreaAddWindowHint

/**
 * 设置确认框的确认事件：在UI线程发送data，outTime为true时开启超时检测
 */
internal class SetDataWindowPeriodListener(
    val activity: SetValueActivity,
    val data: String,
    val outTime: Boolean
) : AreaAddWindowHint.PeriodListener {
    override fun refreshListener(string: String?) {
        activity.runOnUiThread(SendSetDataRunnable(this))
    }
}
