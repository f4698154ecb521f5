/*
 * Posted on WIFISetValueActivity's main-looper handler. It reads the two registers from 209
 * (0xD1), the mode/protocol pair that setxieyi writes, through DemoApplication's send with
 * time-out.
 */
package bluetooth.wifiActivity

import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.CreateCtrDataHelper
import alterio.HomeFragment

/**
 * Sends read request (209, 2) to the selected device; throws if no device is selected.
 */
class ReadXieyiRunnable : Runnable {
    override fun run() {
        val dataToServer =
            CreateCtrDataHelper.getReadDataByLocNumber(209, 2)
        DemoApplication.getInstance().StartSendDataByIotIdTimeOut(
            HomeFragment.instance.nowCkDeviceInfoBean!!.iotId,
            dataToServer
        )
    }
}
