/*
 * Shows the error text of a failed BMS upgrade request as a toast on the UI thread, and ignores
 * success.
 */
package bluetooth.NEWBLE

import com.smart.datalibrary.data.http.HttpHelper

class BmsOtaResultCallback(private val activity: LiveDataActivity) : HttpHelper.HttpCallBack {
    override fun onError(iCode: Int, strErrorInfo: String?) {
        activity.runOnUiThread { activity.showToast(strErrorInfo) }
    }

    override fun onSuccess(iCode: Int, strResultInfo: Any?) {

    }
}
