/*
 * Sends a single read request, for location 209 with count 2, to the pack currently selected in
 * ConnectTypeActivity. It goes through that pack's BluetoothRegulate from bleCombination. Each run
 * builds a fresh frame, so the runnable can be posted repeatedly.
 */
package bluetooth.NEWBLE

import bluetooth.data.BluetoothRegulate
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.library.search.SearchResult

//向当前选中的设备发送读取编号209数据的指令
internal class ReadXieyiRunnable() : Runnable {
    override fun run() {
        // The frame is built before the lookup, so it is created even when no regulate exists and
        // nothing gets sent.
        val readDataByLocNumber = CreateCtrDataHelper.getReadDataByLocNumber(209, 2)
        val bleCombination = ConnectTypeActivity.getInstance().bleCombination
        val nowSelectDevice: SearchResult = ConnectTypeActivity.getInstance().nowSelectDevice
        // Looks up the regulate by the selected device's address. If none is registered, the read
        // command is never sent.
        val regulate: BluetoothRegulate? = bleCombination.get(nowSelectDevice.getAddress())
        regulate?.startSendData(readDataByLocNumber)
    }
}
