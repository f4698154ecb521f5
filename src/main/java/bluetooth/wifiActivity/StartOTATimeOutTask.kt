/*
 * As a TimerTask, run() is called on the Timer's own thread, so all dialog and toast work is moved
 * to the UI thread. Polling resumes through startSendTimer(true), the same call
 * WIFISetValueActivity's timeRunnable makes.
 */
package bluetooth.wifiActivity

import com.aliyun.iot.demo.R
import java.util.TimerTask

/**
 * Fires when no OTA report arrived within the time-out: closes the waiting dialog, tells the user
 * and restarts polling, on the UI thread.
 */
internal class StartOTATimeOutTask(private val activity: WIFILiveDataActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread {
            if (activity.loading.isShowing) {
                activity.loading.dismiss()
            }
            activity.showToast(activity.getString(R.string.ota_qingqiu_chaoshi))
            WIFIMainControlActivity.getInstance().startSendTimer(true)
        }
    }
}
