/*
 * Builds its two-line layout in code, fills it from DataAnalysisHelper.deviceStateMap in updateUI,
 * and redraws when a broadcast matching filter() names the device returned by key(). key() and
 * filter() are open, so a subclass can point the same screen at another device key and other
 * actions. updateUI reads only through key(). The receiver is registered after the first draw in
 * onCreate and removed in onDestroy.
 */
package bluetooth.NEWBLE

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

/**
 * Tab 3 of MainControlActivity (active balancing, an optional feature): shows the selected pack's
 * balancing state (run register 52) and balance current, refreshed on each run-data or
 * balance-state reply. WIFIZhuDongJunHengActivity serves the cloud device the same way.
 */
open class ZhuDongJunHengActivity : BaseActivity() {
    private lateinit var tvState: TextView
    private lateinit var tvCurrent: TextView

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Kotlin's nullable equals treats two nulls as equal, so a missing BLE_MAC extra
            // matches only when key() is also null.
            if (intent.getStringExtra("BLE_MAC").equals(key(), true)) updateUI()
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
        // Drawn before registering, so the screen shows stored data, or "--", without waiting for
        // a broadcast.
        updateUI()
        registerReceiver(broadcastReceiver, filter(), RECEIVER_NOT_EXPORTED)
    }

    /** The selected pack, as the replies name it. */
    protected open fun key(): String? = ConnectTypeActivity.getInstance().nowSelectDevice.address

    protected open fun filter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE")
        return intentFilter
    }

    private fun updateUI() {
        val info = DataAnalysisHelper.deviceStateMap[key() ?: ""]
        var strState = "--"
        var strCurrent = "--"
        // size > 52 ensures index 52 exists; a 52-byte array keeps both labels at "--". The
        // current is gated on the same check.
        if (info != null && info.contentByteArrayByReadRun.size > 52) {
            // Only the byte value 1 selects kaiqi; any other value selects guangbi.
            strState = getString(if (info.contentByteArrayByReadRun[52] == 1) R.string.kaiqi else R.string.guangbi)
            // Locale.ENGLISH keeps a dot as the decimal mark, so 12.06 shows as "12.1A" in any
            // device locale.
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
