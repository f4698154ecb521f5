/*
 * Switches MainControlActivity's timer back on, undoing SendSetDataRunnable's
 * startSendTimer(false).
 */
package bluetooth.NEWBLE

/**
 * 设置结束（成功或超时）后重新开启主界面的定时读取
 */
internal class TimeRunnableRunTask : Runnable {
    override fun run() {
        MainControlActivity.getInstance().startSendTimer(true)
    }
}
