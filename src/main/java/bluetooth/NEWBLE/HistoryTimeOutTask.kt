/*
 * Timeout runnable for a history query. It dismisses the loading dialog only if it is showing, and
 * always shows the timeout toast.
 */
package bluetooth.NEWBLE

import com.aliyun.iot.demo.R

/**
 * 查询历史记录超时：5秒内没有收到历史数据的回复时关闭等待框并提示
 */
internal class HistoryTimeOutTask(private val activity: SetValueActivity) : Runnable {
    override fun run() {
        if (activity.loadingDialog.isShowing) {
            activity.loadingDialog.dismiss()
        }
        activity.showToast(activity.getString(R.string.chongxing_chaoshi))
    }
}
