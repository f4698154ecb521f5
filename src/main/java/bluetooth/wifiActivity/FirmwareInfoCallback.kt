/*
 * Handles the firmware-info HTTP reply. On success it closes the loading dialog, builds a text
 * summary of version, size and remarks, and posts it to the UI thread with the result. On error it
 * shows the code and message as a toast.
 */
package bluetooth.wifiActivity

import alterio.data.ResultFirmwareInfo
import alterio.http.HttpHelperByUser

class FirmwareInfoCallback(val activity: WIFILiveDataActivity) : HttpHelperByUser.HttpHelperCallBack {
    override fun onSuccess(iCode: Int, strResultInfo: Any?) {
        if (activity.loading.isShowing) {
            activity.loading.dismiss()
        }
        // The cast throws if the result is not a ResultFirmwareInfo.
        val info = strResultInfo as ResultFirmwareInfo
        val size = info.data.fileSize
        // Bytes become megabytes with two decimals, so 3145728 gives "3.00MB".
        val strSize = String.format("%.2f", size / (1024 * 1024f)) + "MB"
        // Null or empty remarks fall back to a fixed default text.
        val strRemarks = if ((info.data.remarks == null || (info.data.remarks == ""))) {
            "修复已知bug"
        } else {
            info.data.remarks
        }
        val strInfo = "·最新版本：${info.data.versions};\n·文件大小：$strSize;\n·更新内容：$strRemarks。"
        activity.runOnUiThread(FirmwareInfoUiRunnable(this, strInfo, info))
    }

    override fun onError(iCode: Int, strErrorInfo: String?) {
        if (activity.loading.isShowing) {
            activity.loading.dismiss()
        }
        activity.showToast("$iCode : $strErrorInfo")
    }
}
