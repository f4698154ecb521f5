/*
 * Each outcome builds a task that holds this callback and reaches the activity through it, then
 * posts that task with runOnUiThread.
 */
package bluetooth.NEWBLE

import com.smart.datalibrary.data.http.HttpHelper

/**
 * Result of the firmware download started by LiveDataActivity.downloadFile(): the waiting dialog
 * closes either way, then the upgrade starts (DownloadFileSuccessTask) or the failure is shown and
 * reported (DownloadFileErrorTask) on the UI thread.
 */
class DownloadFileCallback(val activity: LiveDataActivity) : HttpHelper.HttpCallBack {
    override fun onSuccess(iCode: Int, strResultInfo: Any?) {
        // The codes and payloads are not passed on; a success only starts the follow-up task.
        if (activity.loadingDialog.isShowing) activity.loadingDialog.dismiss()
        activity.runOnUiThread(DownloadFileSuccessTask(this))
    }

    override fun onError(iCode: Int, strErrorInfo: String?) {
        if (activity.loadingDialog.isShowing) activity.loadingDialog.dismiss()
        activity.runOnUiThread(DownloadFileErrorTask(this))
    }
}
