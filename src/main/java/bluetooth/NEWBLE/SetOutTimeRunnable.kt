/*
 * SendSetDataRunnable posts this 8000 ms after a send. It hands the work to SetOutTimeRunRunnable
 * on the UI thread.
 */
package bluetooth.NEWBLE

/**
 * 设置超时任务：8秒内设备未回复时，在UI线程关闭等待框并提示
 */
internal class SetOutTimeRunnable(val activity: SetValueActivity) : Runnable {
    override fun run() {
        activity.runOnUiThread(SetOutTimeRunRunnable(this))
    }
}
