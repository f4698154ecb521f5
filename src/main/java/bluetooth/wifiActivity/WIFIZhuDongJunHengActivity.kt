/*
 * Runs the BLE balancing screen on cloud data: keyed by the selected device's iotId, fed by the
 * cloud run-data broadcast.
 */
package bluetooth.wifiActivity

import android.content.IntentFilter

import alterio.HomeFragment
import bluetooth.NEWBLE.ZhuDongJunHengActivity

/**
 * Tab 3 of WIFIMainControlActivity (active balancing, an optional feature): the selected cloud
 * device's balancing state and balance current, refreshed on each run-data reply.
 */
class WIFIZhuDongJunHengActivity : ZhuDongJunHengActivity() {
    /**
     * The !! throws if no cloud device is selected when this runs.
     */
    override fun key(): String? = HomeFragment.instance.nowCkDeviceInfoBean!!.iotId

    override fun filter() = IntentFilter("BROADCAST_BMS_ALI_DATA_00TO7E")
}
