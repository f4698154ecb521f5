/*
 * Runnable that dismisses the loading dialog only if it is showing, then always shows the
 * upgrade-finished toast.
 */
package bluetooth.NEWBLE

import com.aliyun.iot.demo.R

/**
 * OTA文件传输结束后执行：关闭进度框并提示升级结束
 */
internal class OTASucceedRunnableTask(private val activity: SetValueActivity) : Runnable {
    override fun run() {
        if (activity.loadingDialog.isShowing) {
            activity.loadingDialog.dismiss()
        }
        activity.showToast(activity.getString(R.string.shengji_jieshu))
    }
}
