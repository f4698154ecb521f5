package bluetooth.wifiActivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper

import java.util.Locale

import alterio.BaseActivity
import alterio.HomeFragment

/**
 * Tab 3 of WIFIMainControlActivity (active balancing, an optional feature): shows the selected
 * cloud device's balancing state (run register 52) and balance current, refreshed on each
 * run-data reply.
 */
class WIFIZhuDongJunHengActivity : BaseActivity() {
    private lateinit var tvState: TextView
    private lateinit var tvCurrent: TextView

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("BLE_MAC").equals(HomeFragment.instance.nowCkDeviceInfoBean!!.iotId, true)) updateUI()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        tvState = TextView(this)
        tvCurrent = TextView(this)
        layout.addView(tvState)
        layout.addView(tvCurrent)
        setContentView(layout)
        updateUI()
        registerReceiver(broadcastReceiver, IntentFilter("BROADCAST_BMS_ALI_DATA_00TO7E"), RECEIVER_NOT_EXPORTED)
    }

    private fun updateUI() {
        val info = DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]
        var strState = "--"
        var strCurrent = "--"
        if (info != null && info.contentByteArrayByReadRun.size > 52) {
            strState = getString(if (info.contentByteArrayByReadRun[52] == 1) R.string.kaiqi else R.string.guangbi)
            strCurrent = String.format(Locale.ENGLISH, "%.1f", info.fJunHengDianLiu) + "A"
        }
        tvState.text = getString(R.string.junhen_zhuangtai) + "：" + strState
        tvCurrent.text = getString(R.string.junhen_dianliu) + "：" + strCurrent
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
    }
}
