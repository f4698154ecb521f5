/*
 * Clears the D7 flag, then sends a one-register read of 0xD8 over the selected device's link. When
 * no link is stored for its address, the read is silently skipped.
 */
package bluetooth.NEWBLE

import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper

/**
 * 查询加热状态（0xD8）：清除D7标记，使单个寄存器的回复按加热状态解析
 */
internal class D8RunnableTask : Runnable {
    override fun run() {
        // The flag is cleared before the read is sent, so the reply never arrives while it is
        // still set.
        DataAnalysisHelper.setD7(false)
        val D8data = CreateCtrDataHelper.getReadDataByLocNumber(0xD8, 1)
        ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(D8data)
    }
}
