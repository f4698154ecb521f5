/*
 * Handles a finished firmware download. If the bin file checks out, it enters file-transfer mode,
 * queues the upgrade write request and marks the upgrade as running, also under the "isbleotaing"
 * preference. Otherwise it stops state polling and restarts the boot-request retry loop.
 */
package bluetooth.NEWBLE

import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.CreateCtrDataHelper

class DownloadFileSuccessTask(private val owner: DownloadFileCallback): Runnable{
    override fun run() {
        //下载成功出发BIN文件导入并发送ble升级写请求
        if (owner.activity.checkBinFile(owner.activity.firmwareInfoResult.data.originFileName)) {
            MainControlActivity.getInstance().startSendTimer(false)
            owner.activity.isBinFileUp = true
            owner.activity.strSendData =
                CreateCtrDataHelper.getBinOTAData("0F05", "0101", "0000") //发送ble升级写请求
            owner.activity.strUpdateResult = "升级查询"
            owner.activity.informUpgradeOver()
            DemoApplication.getInstance().saveValueBySharedPreferences("isbleotaing", "yes")
            MainControlActivity.getInstance().isOTAing = true
        } else {
            owner.activity.mHandler.removeCallbacks(owner.activity.checkOTAStateRunnable)
            owner.activity.sendDataType = owner.activity.SEND_TYPE_BOOT_REQUEST
            // The attempt count restarts from zero, so the retry loop gets its full number of
            // tries.
            owner.activity.retrySum = 0
            // Removing the retry first leaves only one retry pending before the new one is posted.
            owner.activity.mHandler.removeCallbacks(owner.activity.OTARetryRunnable)
            owner.activity.mHandler.postDelayed(owner.activity.OTARetryRunnable, 1000)
        }
    }
}
