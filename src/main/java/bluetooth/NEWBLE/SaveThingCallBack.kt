/*
 * HTTP callback for the device report. Success only logs, and an error shows the server message as
 * a toast on the receiver's SetValueActivity.
 */
package bluetooth.NEWBLE

import android.util.Log
import com.smart.datalibrary.data.http.HttpHelper

/**
 * 修改名称成功后上报设备信息的结果
 */
internal class SaveThingCallBack(private val receiver: SetValueBroadcastReceiver) : HttpHelper.HttpCallBack {
    override fun onSuccess(code: Int, data: Any?) {
        Log.e("TAG", "onSuccess: 修改名称后上报设备信息成功")
    }

    override fun onError(code: Int, msg: String?) {
        // msg can be null and is passed to showToast unchanged.
        receiver.setValueActivity.showToast(msg)
    }
}
