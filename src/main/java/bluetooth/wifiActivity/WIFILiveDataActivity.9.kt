package bluetooth.wifiActivity

import bluetooth.bean.OTAReportInfo
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.AreaCountDownWindow
import bluetooth.view.AreaSecurityCodeWindow
import bluetooth.view.AreaWIFIFirmwareWindow
import bluetooth.view.LoadingDialog

import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smartIPandeInfo.data.WIFIMessageInfo
import java.util.Timer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import alterio.BaseActivity
import alterio.HomeFragment
import alterio.data.ResultFirmwareInfo
import alterio.http.HttpHelperByUser

class WIFILiveDataActivity : BaseActivity() {
    companion object {
        lateinit var liveDataActivity: WIFILiveDataActivity
        /**
         * Throws UninitializedPropertyAccessException if liveDataActivity has not been assigned
         * yet.
         */
        fun getInstance(): WIFILiveDataActivity {
            return liveDataActivity
        }
    }

    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint
    lateinit var areaSecurityCodeWindow2: AreaSecurityCodeWindow
    var loading: LoadingDialog? = null
    lateinit var areaWIFIFirmwareWindow: AreaWIFIFirmwareWindow
    private var OTARetryRunnable: Runnable? = null
    private var historyTimeOut: Runnable? = HistoryTimeOutRunnable(this)
    private var checkOTAStateRunnable: Runnable? = null
    /**
     * 10 * 1000 = 10,000 ms, so each armed OTA timeout fires 10 s after the last start or progress
     * report.
     */
    private val lTimeOut = 10 * 1000L
    private lateinit var areaCountDownWindow: AreaCountDownWindow
    private var otaTimer: Timer = Timer()
    /**
     * Removes pending handler callbacks and cancels the OTA timer so none of them run against a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        mHandler.removeCallbacks(historyTimeOut)
        mHandler.removeCallbacks(OTARetryRunnable)
        mHandler.removeCallbacks(checkOTAStateRunnable)
        areaCountDownWindow.dismiss()
        // Throws if no device is currently selected; the SN code is cleared only when it is longer
        // than one character.
        if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().getNowCkDeviceInfoBean()!!.iotId] != null) {
            if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().getNowCkDeviceInfoBean()!!.iotId]!!.getSNCode().length > 1) {
                DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().getNowCkDeviceInfoBean()!!.iotId]!!.setSNCode("")
            }
        }
        startOTATimeOut(false)
        EventBus.getDefault().unregister(this)
    }

    fun getSecurityCode2() {
        areaSecurityCodeWindow2 = AreaSecurityCodeWindow(this.mContext, R.style.dialog_style,
            object : AreaSecurityCodeWindow.PeriodListener {
                override fun refreshListener(code: String) {
                    getFirmwareInfo2(code)
                }

                override fun cancelListener() {

                }
            }, getString(R.string.shuru_anquan_gujian))
        if (!areaSecurityCodeWindow2.isShowing) {
            areaSecurityCodeWindow2.show()
        }
    }

    /**
     * Requires loading to be set before this is called; the result is handled in
     * FirmwareInfoCallback.
     */
    private fun getFirmwareInfo2(strCode: String) {
        loading!!.show()
        HttpHelperByUser.getInstance()
            .getFirmwareInfoByValue(
                DemoApplication.getInstance().language,
                this,
                strCode,
                "",
                "",
                FirmwareInfoCallback(this)
            )
    }

    internal fun sureUpgradeByNow(versions: String, size: String, dataBean: ResultFirmwareInfo.DataBean) {
        areaWIFIFirmwareWindow = AreaWIFIFirmwareWindow(this.mContext, R.style.dialog_style, versions, size,
            object : AreaWIFIFirmwareWindow.PeriodListener {
                override fun refreshListener() {
                    // The periodic send timer is stopped and the timeout armed before the request
                    // goes out, so a device that never answers still ends the wait.
                    WIFIMainControlActivity.getInstance().wakeLock!!.acquire()
                    WIFIMainControlActivity.getInstance().startSendTimer(false)
                    startOTATimeOut(true)
                    DemoApplication.getInstance().RequestSyncDataByIotId(HomeFragment.getInstance().getNowCkDeviceInfoBean()!!.iotId, dataBean)
                    showToast("指令已发出")
                }

                override fun cancelListener() {

                }
            })
        areaWIFIFirmwareWindow.show()
    }

    /**
     * Runs on the main thread; messages for any device other than the selected one are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(wifiMessageInfo: WIFIMessageInfo) {
        if (wifiMessageInfo.strIotID != HomeFragment.getInstance().getNowCkDeviceInfoBean()!!.iotId) {
            return
        }
        when (wifiMessageInfo.iCode) {
            62976 -> {
                if (wifiMessageInfo.iParam == 1) {
                    loading!!.showAndMsg("升级中!")
                } else if (wifiMessageInfo.iParam == 3 || wifiMessageInfo.iParam == 4) {
                    if (!checkBMSOTAWindowHint.isShowing) {
                        checkBMSOTAWindowHint.show()
                    }
                }
            }
            65522 -> {
                // The cast throws if objects is not an OTAReportInfo.
                val otaReportInfo = wifiMessageInfo.objects as OTAReportInfo
                updateGradeState(otaReportInfo)
            }
        }
    }

    private fun startOTATimeOut(isStart: Boolean) {
        // A cancelled java.util.Timer cannot schedule again, so a fresh Timer is created for every
        // restart; passing false only cancels.
        otaTimer.cancel()
        if (isStart) {
            otaTimer = Timer()
            otaTimer.schedule(StartOTATimeOutTask(this), lTimeOut)
        }
    }

    // 0: preparing, 1: in progress, 2: succeeded, 3: upgrade failed, 4: download failed
    internal fun updateGradeState(otaReportInfo: OTAReportInfo) {
        // States 0 and 1 restart the 10 s window, so upgrades continue while reports keep
        // arriving. States 2–4 are final: they stop the timeout, hide loading and restart the send
        // timer. Any other value is ignored.
        when (otaReportInfo.upgrade_state) {
            0 -> {
                startOTATimeOut(true)
                loading!!.showAndMsg("准备升级...")
            }
            1 -> {
                startOTATimeOut(true)
                loading!!.showAndMsg("升级中：" + otaReportInfo.step + "%")
            }
            2 -> {
                startOTATimeOut(false)
                if (loading!!.isShowing) {
                    loading!!.dismiss()
                }
                showToast("恭喜你，升级成功！")
                WIFIMainControlActivity.getInstance().startSendTimer(true)
            }
            4 -> {
                startOTATimeOut(false)
                if (loading!!.isShowing) {
                    loading!!.dismiss()
                }
                showToast("下载失败！" +otaReportInfo.desc)
                WIFIMainControlActivity.getInstance().startSendTimer(true)
            }
            3 -> {
                startOTATimeOut(false)
                if (loading!!.isShowing) {
                    loading!!.dismiss()
                }
                showToast("升级失败！" +otaReportInfo.desc)
                WIFIMainControlActivity.getInstance().startSendTimer(true)
            }
        }
    }

}
