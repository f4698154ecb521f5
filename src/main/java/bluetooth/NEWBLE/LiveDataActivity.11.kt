package bluetooth.NEWBLE

import android.bluetooth.BluetoothProfile
import android.util.Log
import bluetooth.data.BluetoothRegulate
import bluetooth.view.AreaCountDownWindow
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.data.MessageWrap
import java.util.Timer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import alterio.BaseActivity

class LiveDataActivity : BaseActivity() {

    private var loadprogress = 0
    private var bletag = 0
    lateinit var timer: Timer
    var tag = 0
    private var historyTimeOut: Runnable = HistoryTimeOut(this)
    private lateinit var areaCountDownWindow: AreaCountDownWindow

    private var OTARetryRunnable: Runnable? = null
    private var checkOTAStateRunnable: Runnable? = null
    private var checkDateManufactureAndSNCodeRunnable: Runnable? = null
    
    private var broadcastState: BluetoothBroadcastState? = null
    private var isBackMain = false

    private var sendOTABinTime: Timer? = null


    private var isSendCompleteCommand = false
    private val runnableSendUpgradeOver = Runnable {
        // Once the completion command has been sent, later runs of this runnable return here and
        // send nothing.
        if(isSendCompleteCommand){
            return@Runnable
        }
        synchronized(BaselocalsUtil::class.java){
            isSendCompleteCommand = true
            val bluetoothRegulate = ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
            bluetoothRegulate?.sendCommand(CONNECT_COMPLETE)
            BaseLog.d("----------------2---"+broadcastState)
            broadcastState?.stopSendEmptySetCommand()
            // The link is checked after CONNECT_COMPLETE goes out. isBackMain picks the failure
            // message and the code passed to popupPlayer: 5 or 2.
            if (bleManager.getConnectStatus(ConnectTypeActivity.getInstance().nowSelectDevice) != BluetoothProfile.STATE_CONNECTED) {
                BaseLog.d(" ble has been disconnected !!!!!")
                if(isBackMain){
                    popupPlayer(getString(R.string.upgrade_fail_have_restarted), ConnectTypeActivity.OTA_FAIL, 5)
                }else{
                    popupPlayer(getString(R.string.upgrade_fail_needrestart), ConnectTypeActivity.OTA_FAIL, 2)
                }

            }
        }
    }


    //当前设备在OTA过程中断开时，显示等待框并重新连接
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getEventMessage(messageWrap: MessageWrap) {
        // Events for other devices are ignored. MAC addresses are compared case-insensitively.
        if (messageWrap.msgCode.equals(ConnectTypeActivity.getInstance().nowSelectDevice.address, true)) {
            if (!messageWrap.blState) {
                if (MainControlActivity.getInstance().isOTAing()) {
                    // A disconnect during OTA cancels the pending completion send before any
                    // reconnect starts.
                    getMHandler().removeCallbacks(runnableSendUpgradeOver)
                    // Reconnect only while both loadprogress and bletag are still 0.
                    if (loadprogress == 0 && bletag == 0) {
                        if (!getLoadingDialog().isShowing()) {
                            getLoadingDialog().showAndMsg(getString(R.string.qing_shaohou))
                        }
                        startTimer()
                        reconnectble(  ConnectTypeActivity.getInstance().nowSelectDevice.address , true)
                    }

                }
            }
        }
    }
    fun reconnectble(mac:String , isconcect:Boolean){
        val regulate = BluetoothRegulate(mac , getMContext(), BluetoothRecord(this, isconcect))
        // Clearing first leaves the reconnecting device as the only entry, which
        // runnableSendUpgradeOver later looks up by the selected address.
        ConnectTypeActivity.getInstance().bleCombination.clear()
        ConnectTypeActivity.getInstance().bleCombination[mac] = regulate

    }

    private fun startTimer() {
        // The first tick runs at once, then one runs every 1000 ms. With tag starting at 0, the
        // 30th tick cancels the timer, about 29 s after start.
        timer = kotlin.concurrent.timer("", false, 0, 1000) {
            Log.d("MainActivity", "得瑟中。。。")
            tag++
            if (tag == 30) {
                stopTimer()
            }
        }
    }

    private fun stopTimer() {
        timer.cancel()
        Log.d("MainActivity", "醒醒！！！")
    }


    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        EventBus.getDefault().unregister(this)
        getMHandler().removeCallbacks(historyTimeOut)
        getMHandler().removeCallbacks(OTARetryRunnable)
        getMHandler().removeCallbacks(checkOTAStateRunnable)
        getMHandler().removeCallbacks(checkDateManufactureAndSNCodeRunnable)

        getMHandler().removeCallbacks(runnableSendUpgradeOver)

        areaCountDownWindow.dismiss()
        sendOTABinTime?.cancel()
        sendOTABinTime = null

        // The SN code is cleared only when an entry exists and its code is longer than one
        // character.
        if (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address] != null
            && DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sNCode.length > 1) {
            DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sNCode = ""
        }
    }

    companion object {
        lateinit var liveDataActivity: LiveDataActivity

        /**
         * This throws until liveDataActivity has been assigned.
         */
        fun getInstance(): LiveDataActivity {
            return liveDataActivity
        }
    }

}
