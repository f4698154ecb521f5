/*
 * Posted on the activity's handler as the 15 s write time-out; it hands OutTimeTask to the UI
 * thread.
 */
package bluetooth.wifiActivity

/**
 * 设置超时任务：设备未回复时，在UI线程关闭等待框并提示
 */
internal class OutTimeRunnable(val activity: WIFISetValueActivity) : Runnable {
    override fun run() {
        activity.runOnUiThread(OutTimeTask(this))
    }
}
