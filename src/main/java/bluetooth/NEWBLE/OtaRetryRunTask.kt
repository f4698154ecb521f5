package bluetooth.NEWBLE

import com.aliyun.iot.demo.R

class OtaRetryRunTask(private val owner: OtaRetryRunnable) : Runnable{
    override fun run() {
        // Each run counts one try; the fourth run cancels the pending retry, shows a timeout toast
        // and stops rescheduling.
        owner.activity.retrySum++
        if (owner.activity.retrySum > 3) {
            owner.activity.mHandler.removeCallbacks(owner)
            owner.activity.showToast(owner.activity.getString(R.string.ota_qingqiu_chaoshi))
            return
        }
        MainControlActivity.getInstance().startSendTimer(false)
        owner.activity.OTASendDataOrder(owner.activity.sendDataType)
        owner.activity.mHandler.postDelayed(owner, 3000)
    }
}
