/*
 * Resends the command for the current sendDataType every three seconds, counting attempts in
 * retrySum. When retrySum starts from 0, runs one to three each send, and the fourth run sees 4,
 * cancels the loop and shows a toast.
 */
package bluetooth.NEWBLE

import com.aliyun.iot.demo.R

class OtaRetryRunTask(private val owner: OtaRetryRunnable) : Runnable{
    override fun run() {
        owner.activity.retrySum++
        if (owner.activity.retrySum > 3) {
            // Removing the owner's pending posts, together with the return below, ends the loop
            // without reposting.
            owner.activity.mHandler.removeCallbacks(owner)
            // The toast names the step that got no answer.
            owner.activity.showToast(owner.activity.getString(when (owner.activity.sendDataType) {
                owner.activity.SEND_TYPE_BOOT_REQUEST -> R.string.qingqiu_huiying_bengyi
                owner.activity.SEND_TYPE_BOOT_CHECK -> R.string.jiaoyan_feiyi
                owner.activity.SEND_TYPE_FLASH_CLEAR -> R.string.chuli_shi_bai
                owner.activity.SEND_TYPE_BOOT_DATA -> R.string.fasong_shuju_feiyi
                else -> R.string.ota_qingqiu_chaoshi
            }))
            return
        }
        MainControlActivity.getInstance().startSendTimer(false)
        owner.activity.OTASendDataOrder(owner.activity.sendDataType)
        owner.activity.mHandler.postDelayed(owner, 3000)
    }
}
