/*
 * After a failed firmware download, shows the download-failed message and reports the upgrade as
 * failed.
 */
package bluetooth.NEWBLE

import com.aliyun.iot.demo.R

class DownloadFileErrorTask(private val owner: DownloadFileCallback): Runnable{
    override fun run() {
        owner.activity.showToast(owner.activity.getString(R.string.xiazai_shibai))
        owner.activity.BMSOTAResult(false)
    }
}
