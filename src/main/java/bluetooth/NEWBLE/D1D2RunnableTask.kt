/*
 * Sends a two-register read from 0xD1 over the BLE link stored for the selected device's address.
 * When no link is stored, nothing is sent.
 */
package bluetooth.NEWBLE

import com.inuker.bluetooth.data.CreateCtrDataHelper

/**
 * 写通讯方式和协议类型后回读0xD1、0xD2两个寄存器，用于校验设置结果
 */
internal class D1D2RunnableTask : Runnable {
    override fun run() {
        val data = CreateCtrDataHelper.getReadDataByLocNumber(0xD1, 2)
        ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(data)
    }
}
