/*
 * Timeout handler for the outer OutTimeRunnable's activity: it dismisses the loading dialog, shows
 * a timeout toast, reschedules timeRunnable one second out and zeroes sendLocation and sendValue.
 */
package bluetooth.wifiActivity

import android.util.Log
import com.aliyun.iot.demo.R

internal class OutTimeTask(private val outer: OutTimeRunnable) : Runnable {
    override fun run() {
        //                    超时：关闭等待框，提示后1s重新开始读取
        outer.activity.loadingDialog.dismiss()
        Log.e("TAG", "checkSetTheResult: 3333330")
        outer.activity.showToast(outer.activity.getString(R.string.chongxing_chaoshi))
        // Cancelling first keeps only one timeRunnable queued.
        outer.activity.handler.removeCallbacks(outer.activity.timeRunnable)
        outer.activity.handler.postDelayed(outer.activity.timeRunnable, 1000)
        outer.activity.sendLocation = 0//                    发送位置的值
        outer.activity.sendValue = 0//                    需要发送的值
    }
}
