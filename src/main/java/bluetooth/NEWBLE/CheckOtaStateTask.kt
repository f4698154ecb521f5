/*
 * Polls the device's upgrade state by using isCheckOTAOrder as a two-step toggle. At 0 it sends a
 * checksummed query frame, sets the toggle to 1 and reposts its owner after 50 ms. At 1 it sends
 * the upgrade write request, resets the toggle to 0 and reposts after 1000 ms. One full round
 * therefore takes about 1050 ms, and any other toggle value stops the loop.
 */
package bluetooth.NEWBLE

import android.util.Log

import com.inuker.bluetooth.data.BaseVolume
import com.inuker.bluetooth.data.CreateCtrDataHelper

class CheckOtaStateTask(private val owner: CheckOtaStateRunnable) :Runnable{
    override fun run() {
        if (owner.activity.isCheckOTAOrder == 0) {
            // The frame is 13 bytes: a 4-byte header, 8 zero payload bytes and a trailing checksum
            // byte.
            val order = ByteArray(4 + 8 + 1)
            order[0] = 0xA5.toByte()
            order[1] = 0x40
            order[2] = 0x02
            order[3] = 0x08
            for (i in 0..7) {
                order[i + 4] = 0x00
            }
            // The checksum covers the first 12 bytes, which is every byte except its own slot.
            val substr = ByteArray(order.size - 1)
            System.arraycopy(order, 0, substr, 0, substr.size)
            order[order.size - 1] = owner.activity.makeCheckSumByBytes(substr)
            Log.e(
                "LiveDataActivity",
                "OTASendDataOrder:   转成字符串" + BaseVolume.bytesToHexString(order)
            )
            val map = ConnectTypeActivity.getInstance().bleCombination
            val bluetoothDevice = ConnectTypeActivity.getInstance().nowSelectDevice
            val sendData = map[bluetoothDevice.address]
            // If the selected device has no link in the map, nothing is sent, but the toggle still
            // advances.
            sendData?.startSendData(order)
            owner.activity.isCheckOTAOrder++
            owner.activity.mHandler.postDelayed(owner, 50)
        } else if (owner.activity.isCheckOTAOrder == 1) {
            val map = ConnectTypeActivity.getInstance().bleCombination
            val bluetoothDevice = ConnectTypeActivity.getInstance().nowSelectDevice
            val sendData = map[bluetoothDevice.address]
            sendData?.startSendData(CreateCtrDataHelper.getBinOTAData("0F05", "0101", "0000"))
            owner.activity.isCheckOTAOrder = 0
            owner.activity.mHandler.postDelayed(owner, 1000)
        }
    }
}
