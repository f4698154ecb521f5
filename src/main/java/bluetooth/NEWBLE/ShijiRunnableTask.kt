/*
 * Builds the frame with getReadDataByLocNumber2, unlike ReadXieyiRunnable's
 * getReadDataByLocNumber. It sends only if the selected pack has a regulate.
 */
package bluetooth.NEWBLE

import com.inuker.bluetooth.data.CreateCtrDataHelper

/**
 * 查询实际容量（0x010B起2个寄存器）
 */
internal class ShijiRunnableTask : Runnable {
    override fun run() {
        val data = CreateCtrDataHelper.getReadDataByLocNumber2(0x010b, 2)
        ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(data)
    }
}
