/*
 * Uses the activity held by a SetOutTimeRunnable: dismisses its loading dialog, toasts the
 * chongxing_chaoshi string, logs, and restarts timeRunnable one second later.
 */
package bluetooth.NEWBLE

import android.util.Log
import com.aliyun.iot.demo.R

internal class SetOutTimeRunRunnable(private val listener: SetOutTimeRunnable) : Runnable {
    override fun run() {
        listener.activity.loadingDialog.dismiss()
        listener.activity.showToast(listener.activity.getString(R.string.chongxing_chaoshi))
        Log.e("chaoshi", "run:00000000000 ")
        // Removing first leaves one pending timeRunnable post rather than stacking copies.
        listener.activity.handler.removeCallbacks(listener.activity.timeRunnable)
        listener.activity.handler.postDelayed(listener.activity.timeRunnable, 1000)
    }
}
