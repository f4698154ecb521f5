/*
 * Listens to the connection while an upgrade reconnects. A notify response or a send timeout
 * closes the loading dialog, and a timeout also broadcasts BROADCAST_SEND_TIMEOUT. On a successful
 * connect, if the bin file checks out, it waits 500 ms, re-enters file-transfer mode, queues the
 * upgrade write request and flags that the query follows a reconnect; otherwise it restarts the
 * boot-request retry loop. On a disconnect it calls reconnectble while tag is below 30.
 */
package bluetooth.NEWBLE

import android.content.Intent
import android.util.Log

import bluetooth.data.BluetoothRegulate

import com.inuker.bluetooth.data.CreateCtrDataHelper

class ReconnectOnConnectListener(
    private val activity: LiveDataActivity,
    private val isconcect: Boolean
) : BluetoothRegulate.OnConnectListener {
    override fun onSetMTU(mac: String, state: Boolean) {

    }

    override fun onSendDataResult(mac: String, state: Boolean) {

    }

    override fun onNotifyRsp(mac: String, state: Boolean, data: String) {
        // Any notification from the device counts as a reply, so the loading dialog is dismissed.
        activity.loadingDialog.dismissAndTime()
    }

    override fun onChangeName(mac: String, state: Boolean, newName: String) {

    }

    override fun onSendOutTime(mac: String, state: Boolean) {
        activity.sendBroadcast(Intent("BROADCAST_SEND_TIMEOUT"))
        activity.loadingDialog.dismissAndTime()
    }

    override fun onGetSever(mac: String, state: Boolean) {

    }

    override fun onBLEConnect(mac: String, state: Boolean) {
        Log.e("onBLEConnect", "onBLEConnect: " + mac + state)
        if (activity.bletag != 0) {

        }
        if (state) {    //进行连接成功后，查看是否在升级，如果升级，就重新发送升级请求
            // The upgrade decision runs on the UI thread; the 500 ms wait below is posted, so it
            // does not block that thread.
            activity.runOnUiThread {
                if (activity.checkBinFile(
                        activity.firmwareInfoResult.data.originFileName
                    )
                ) {   //判断文件解析成功
                    MainControlActivity.getInstance().startSendTimer(false)
                    // 500 ms for the link to open its notifications, whose callbacks run on this thread
                    activity.mHandler.postDelayed({
                    activity.isBinFileUp = true      //置此标志位，标识在传输升级文件状态
                    activity.strSendData =
                        CreateCtrDataHelper.getBinOTAData(
                            "0F05",
                            "0101",
                            "0000"
                        )     //发送ble升级写请求
                    activity.strUpdateResult = "升级查询"
                    activity.informUpgradeOver()
                    activity.chonglianhouchaxun = true
                    }, 500)
                } else {
                    // State polling and any pending retry are cancelled, so the retry loop starts
                    // alone with a count of zero after one second.
                    activity.mHandler.removeCallbacks(activity.checkOTAStateRunnable)
                    activity.sendDataType = activity.SEND_TYPE_BOOT_REQUEST
                    activity.retrySum = 0
                    activity.mHandler.removeCallbacks(activity.OTARetryRunnable)
                    activity.mHandler.postDelayed(
                        activity.OTARetryRunnable,
                        1000
                    )
                }
            }
        } else {
            //断开连接，尝试重连
            if (activity.tag <= 30) {
                // With the outer test, this reconnects only while tag is below 30; at 30 or more
                // nothing happens, and this listener never changes tag.
                if (activity.tag != 30) {
                    activity.reconnectble(mac, isconcect)
                }
            }
        }
    }

    override fun onNotifyOTA(mac: String, state: Boolean, data: ByteArray) {

    }

}
