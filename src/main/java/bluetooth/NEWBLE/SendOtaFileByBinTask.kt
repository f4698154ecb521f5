/*
 * Sends the firmware image one package per run. While packages remain, it posts progress to the UI
 * thread and builds a data frame from the start offset, the package in hex and its CRC. It sends
 * the first 270 hex characters at once and hands the whole frame to SendOtaFileByBinTimerTask 175
 * ms later. Once binFileSendNumber reaches the package count, it waits 200 ms and queues the
 * finish command instead.
 */
package bluetooth.NEWBLE

import android.util.Log

import com.inuker.bluetooth.data.BaseVolume
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.library.search.SearchResult

import java.util.Timer
import java.util.TimerTask

class SendOtaFileByBinTask(val activity: LiveDataActivity): TimerTask() {

    override fun run() {

        if (activity.binFileSendNumber < activity.fileList.size) { //如果还有数据，就发送
            // Progress counts the package now being sent: with 10 packages, index 0 shows 10.00%
            // and index 9 shows 100.00%.
            val percent = String.format(
                "%.2f",
                ((activity.binFileSendNumber + 1) / (activity.fileList.size * 1f)) * 100
            )
            val strProgress = "$percent%"

            //显示进度
            activity.loadprogress = 1
            activity.runOnUiThread(SendOtaFileByBinUiTask(this, strProgress))

            // The offset is 8 hex digits at 256 per package, so index 3 gives 768, written as
            // 00000300.
            val dataPosition = activity.binFileSendNumber * 256
            var strDataPosition = String.format("%08X", dataPosition)

            Log.e(
                "LiveDataActivity",
                "发送升级文件，第" + activity.binFileSendNumber + "包,数据开始位置：" + dataPosition
                        + ",Hex:" + strDataPosition + "," + strProgress
            )

            var sendStr =
                CreateCtrDataHelper.getBinOTAData(
                    "0F02",
                    "0083",
                    strDataPosition + BaseVolume.bytesToHexString(activity.fileList[activity.binFileSendNumber]) +
                            BaseVolume.getCRC(BaseVolume.bytesToHexString(activity.fileList[activity.binFileSendNumber]))
                )
            if (activity.binFileSendNumber == activity.fileList.size - 1) {
                Log.e("LiveDataActivity", "发送升级请求，最后一包，数据：" + sendStr)
            }

            //ble方式发送
            val map = ConnectTypeActivity.getInstance().bleCombination
            val bluetoothDevice: SearchResult =
                ConnectTypeActivity.getInstance().nowSelectDevice
            val sendData = map[bluetoothDevice.address]
            sendData?.startSendData(sendStr.substring(0, 270))

            // Each package creates and stores a new Timer, replacing the reference to the previous
            // one.
            activity.sendOTABinTime2 = Timer()
            activity.sendOTABinTime2?.schedule(
                SendOtaFileByBinTimerTask(this, sendStr),
                175
            ) //延时175ms再次发送

        } else { //文件发送，重启告知设备(通过BIN文件告知重启操作)
            Log.e("LiveDataActivity", "发送升级文件，所有升级包全发完啦！！！要通知设备")
            // The sleep blocks this timer thread, not the UI thread.
            Thread.sleep(200)
            activity.strSendData =
                CreateCtrDataHelper.getBinOTAData("0F03", "0001", "0000")
            activity.strUpdateResult = "升级结果:失败！"
            activity.informUpgradeOver()
        }
    }
}
