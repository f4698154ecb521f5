/*
 * Handles broadcasts about the device currently picked in HomeFragment and applies them to a
 * WIFISetValueActivity. It reports rename results; while the main control activity shows view 2,
 * it also refreshes the settings pages from DataAnalysisHelper.deviceStateMap, passes OTA replies
 * to the activity's OTA threads and settles pending writes. Every lookup goes through
 * HomeFragment.instance.nowCkDeviceInfoBean and its iotId, so both must be set before a broadcast
 * arrives. Several branches chain reads: the BROADCAST_BMS_ALI_DATA_80TOEF branch requests 9
 * locations at 0x3E, the JUNHENG state branch requests 5 at 0xCC, and the JUNHENG set branch
 * requests 2 at 0x10B.
 */
package bluetooth.wifiActivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import bluetooth.view.CustomSpinner

import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.http.HttpHelper

import alterio.HomeFragment

/**
 * Holds the activity it updates and shares that activity's handler, runnables, dialogs and the
 * sendLocation, sendValue and writeReply fields with it.
 */
class SetValueReceiver(val wifiActivity: WIFISetValueActivity) : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        // The action may be null; String?.equals then returns false against every action below, so
        // only the view-2 gate and its logging still run.
        val action = intent.action
        Log.e("TAG", "updatePage5ByData: AAAAAAAAAA6666$action")
        if (action.equals("BROADCAST_SEND_CHANGE_NAME", ignoreCase = true)) {
            // The rename branch reads the "MAC" extra and runs whichever view is showing; the
            // later branches read "BLE_MAC" instead.
            val mac = intent.getStringExtra("MAC")
            val isSuccess = intent.getBooleanExtra("STATE", false)
            // A missing "MAC" extra gives null, which never equals the iotId, so the broadcast is
            // ignored for renaming.
            if (HomeFragment.instance.nowCkDeviceInfoBean!!.iotId.equals(mac, ignoreCase = true)) {
                if (isSuccess) {
                    wifiActivity.showToast(wifiActivity.getString(R.string.xiugai_mingcheng_chenggong))
                    val deviceType =
                        if (HomeFragment.instance.nowCkDeviceInfoBean!!.productKey.equals("a1tL1peZPEG", ignoreCase = true)) 2 else 1
                    // Saves the trimmed text from etChangeName with the stored serial, versions
                    // and production time. The `!!` lookups throw if deviceStateMap has no entry
                    // for this iotId.
                    HttpHelper.getInstance().SaveThing(DemoApplication.getInstance().getLanguage(),
                        wifiActivity.view5.findViewById<EditText>(R.id.etChangeName).text.toString().trim(),
                        DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.sNCode,
                        "",
                        DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strVersionByApplication,
                        DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strVersionByMCU,
                        DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strVersionByMachine,
                        DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strProductionTime,
                        "",
                        deviceType,
                        SaveThingCallBack(this@SetValueReceiver)
                    )
                } else {
                    wifiActivity.showToast(wifiActivity.getString(R.string.xiugai_mingcheng_shibai))
                }
            }
        }

        /**
         * 监听数据返回并且推到刷新设置页面
         */
        if (WIFIMainControlActivity.getInstance()?.NowShowViewNumber == 2) {
            // Reached only when the main control activity exists and shows view 2; a null instance
            // compares unequal to 2 and falls through to the log in the else branch.
            val mac = intent.getStringExtra("BLE_MAC")
            // A missing "BLE_MAC" extra gives null, which fails this check. So every branch below,
            // OTA included, acts only on broadcasts for the selected device.
            if (!mac.equals(HomeFragment.instance.nowCkDeviceInfoBean!!.iotId, ignoreCase = true)) {
                Log.e("TAG", "updatePage5ByData: AAAAAAAAAA22222")
                return
            }
            if (action.equals("BROADCAST_BMS_ALI_DATA_80TOEF", ignoreCase = true)) {
                Log.e("TAG", "updatePage5ByData: BBBBBBB")
                if (WIFIMainControlActivity.getInstance()?.NowShowViewNumber != 2) {
                    Log.e("TAG", "updatePage5ByData: CCCCCCCCCC")
                    return
                }
                // Refreshes all five pages first, so the result check below runs against the new
                // values.
                wifiActivity.updatePage1ByData()
                wifiActivity.updatePage2ByData()
                wifiActivity.updatePage3ByData()
                wifiActivity.updatePage4ByData()
                wifiActivity.updatePage5ByData()
                wifiActivity.checkSetTheResult(0x80, 0xEF, "BROADCAST_BMS_ALI_DATA_80TOEF")
                // One-shot flag: the spinners take the device's stored values once and the flag is
                // cleared, so later broadcasts leave the user's spinner picks alone.
                if (wifiActivity.isSetProtocolTypeCommunicationMode) {
                    val spiCommunicationMode =
                        wifiActivity.view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode)
                    spiCommunicationMode.setSelection(
                        DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strCommunicationMode
                    )
                    val spiProtocolType =
                        wifiActivity.view5.findViewById<CustomSpinner>(R.id.spiProtocolType)
                    spiProtocolType.setSelection(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strProtocolType)
                    wifiActivity.isSetProtocolTypeCommunicationMode = false
                }
                // Shows the countdown only for forceStart from 1 to 180. For example, 60 shows it
                // with 60, while 0 or 200 does nothing. An open window is not restarted by
                // repeated broadcasts.
                if (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.forceStart >= 1 && DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.forceStart <= 180) {
                    if (!wifiActivity.areaCountDownWindow.isShowing) {
                        wifiActivity.areaCountDownWindow.show()
                        wifiActivity.areaCountDownWindow.setTime(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.forceStart)
                    }
                }
                // The same calefaction flag drives the switch image on both view5 and view3, so
                // the two pages always show the same state.
                if (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.calefaction) {
                    wifiActivity.view5.findViewById<ImageView>(R.id.imgJiaReSwitch).setImageResource(
                        R.drawable.img_switch_open
                    )
                    wifiActivity.view3.findViewById<ImageView>(R.id.imgJiaReSwitch3).setImageResource(
                        R.drawable.img_switch_open
                    )
                } else {
                    wifiActivity.view5.findViewById<ImageView>(R.id.imgJiaReSwitch).setImageResource(
                        R.drawable.img_switch_close
                    )
                    wifiActivity.view3.findViewById<ImageView>(R.id.imgJiaReSwitch3).setImageResource(
                        R.drawable.img_switch_close
                    )
                }

                //查询均衡状态
                wifiActivity.updateJunHengInfo()
                Log.e("MainControlActivity", "查询均衡状态！！！")
                // Requests 9 locations from 0x3E. That is 0x3E through 0x46, the range the JUNHENG
                // state branch passes to checkSetTheResult.
                val dataToServer = CreateCtrDataHelper.getReadDataByLocNumber(0x3E, 9)
                DemoApplication.getInstance().StartSendDataByIotIdTimeOut(
                    HomeFragment.instance.nowCkDeviceInfoBean!!.iotId,
                    dataToServer
                )
            }
            if (action.equals("BROADCAST_OTA", ignoreCase = true)) {
                // Goes to the send thread while a file is being sent and to the address thread
                // otherwise. recvValue is set before isResultCallBack, so code waiting on the flag
                // finds the data already there. A null thread is skipped by the safe call.
                val OTAReplyData = intent.getByteArrayExtra("OTA_RECEIVE_DATA")
                if (wifiActivity.isSendOTAFile) {
                    wifiActivity.sendOTAAddrThread?.recvValue = OTAReplyData
                    wifiActivity.sendOTAAddrThread?.isResultCallBack = true
                } else {
                    wifiActivity.getOTAAddrThread?.recvValue = OTAReplyData
                    wifiActivity.getOTAAddrThread?.isResultCallBack = true
                }
            }
            if (action.equals(
                    "BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE",
                    ignoreCase = true
                )
            ) {
                // The stored indices must be in range for protocolTypeArray and
                // communicationModeArray, or the text lookups below throw.
                val spiCommunicationMode =
                    wifiActivity.view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode)
                spiCommunicationMode.setSelection(
                    DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strCommunicationMode
                )
                val spiProtocolType =
                    wifiActivity.view5.findViewById<CustomSpinner>(R.id.spiProtocolType)
                spiProtocolType.setSelection(DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strProtocolType)
                // The popups show what the pack reported, so a pick on one keeps the other register
                wifiActivity.view5.findViewById<TextView>(R.id.protocolType_text).text =
                    wifiActivity.protocolTypeArray[DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strProtocolType]
                wifiActivity.view5.findViewById<TextView>(R.id.communicationMode_text).text =
                    wifiActivity.communicationModeArray[DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strCommunicationMode]
                //判断是否发送完成
                if (wifiActivity.loadingDialog.isShowing) {
                    // Zero for both sendLocation and sendValue means no write is pending. The
                    // BROADCAST_BMS_WRITE_DATA branch sets both to zero on an F2 reply, so this
                    // reply is then treated as success: the dialog closes and the timeout is
                    // cancelled.
                    if (wifiActivity.sendLocation == 0 && wifiActivity.sendValue == 0) {
                        wifiActivity.loadingDialog.dismiss()
                        wifiActivity.handler.removeCallbacks(wifiActivity.setOutTimeRunnable)
                        wifiActivity.showToast(wifiActivity.getString(R.string.shezhi_chenggong))
                    } else {
                        // Otherwise the 0xd1–0xd2 result is checked, whether or not the dialog is
                        // open.
                        wifiActivity.checkSetTheResult(
                            0xd1,
                            0xd2,
                            "BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE"
                        )
                    }
                } else {
                    wifiActivity.checkSetTheResult(
                        0xd1,
                        0xd2,
                        "BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE"
                    )
                }
                // Every mode/protocol reply schedules xieyiRunnable after 3.3 s.
                wifiActivity.handler.postDelayed(wifiActivity.xieyiRunnable, 3300)

            }
            if (action.equals(
                    "BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE",
                    ignoreCase = true
                )
            ) {
                Log.e(
                    "TAG",
                    "onReceive: 设置页面收到写通讯方式和协议类型的广播"
                )
                // Removes timeRunnable before posting it again, so at most one is pending.
                // d1D2Runnable is posted on every such broadcast without being removed first.
                wifiActivity.writeReply = true
                wifiActivity.handler.removeCallbacks(wifiActivity.timeRunnable)
                wifiActivity.handler.postDelayed(
                    wifiActivity.d1D2Runnable,
                    1000
                )
                wifiActivity.handler.postDelayed(wifiActivity.timeRunnable, 3000)
            }
            if (action.equals(
                    "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE",
                    ignoreCase = true
                )
            ) {
                // Updates the JUNHENG state view, checks 0x3E–0x46, then requests 5 locations from
                // 0xCC, which is 0xCC through 0xD0.
                wifiActivity.updateJunHengState()
                wifiActivity.checkSetTheResult(
                    0x3E,
                    0x46,
                    "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE"
                )
                Log.e("MainControlActivity", "查询均衡参数！！！")
                // Uses the same timeout-send path as the other reads, keyed by the selected iotId.
                val dataToServer1 = CreateCtrDataHelper.getReadDataByLocNumber(0xCC, 5)
                DemoApplication.getInstance().StartSendDataByIotIdTimeOut(
                    HomeFragment.instance.nowCkDeviceInfoBean!!.iotId,
                    dataToServer1
                )
            }
            if (action.equals(
                    "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET",
                    ignoreCase = true
                )
            ) {
                // Checks 0xCC–0xD0, matching the 5-location read sent by the JUNHENG state branch.
                wifiActivity.updateJunHengValueState()
                wifiActivity.checkSetTheResult(
                    0xCC,
                    0xD0,
                    "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET"
                )

                // 0x10B is 267, above one byte, and this read uses getReadDataByLocNumber2 rather
                // than getReadDataByLocNumber.
                val readDataByLocNumber =
                    CreateCtrDataHelper.getReadDataByLocNumber2(0x10B, 2)
                DemoApplication.getInstance().StartSendDataByIotIdTimeOut(
                    HomeFragment.instance.nowCkDeviceInfoBean!!.iotId, readDataByLocNumber
                )
            }
            if (action.equals("BROADCAST_BMS_WRITE_DATA", ignoreCase = true)) {
                // Every write reply marks writeReply and pushes timeRunnable back to one second
                // from now.
                wifiActivity.writeReply = true
                wifiActivity.handler.removeCallbacks(wifiActivity.timeRunnable)
                wifiActivity.handler.postDelayed(wifiActivity.timeRunnable, 1000)
                // toString() turns a missing extra into "null", which never matches "F2", so only
                // an explicit F2 finishes the write.
                if (intent.getStringExtra("D206").toString().equals("F2", ignoreCase = true)) {
                    if (wifiActivity.loadingDialog.isShowing) {
                        wifiActivity.loadingDialog.dismiss()
                    }
                    wifiActivity.showToast(wifiActivity.getString(R.string.shezhi_chenggong))
                    wifiActivity.handler.removeCallbacks(wifiActivity.setOutTimeRunnable)
                    // Clearing sendLocation and sendValue lets the mode/protocol branch treat its
                    // next reply as a completed write.
                    wifiActivity.sendLocation = 0
                    wifiActivity.sendValue = 0
                    wifiActivity.writeReply = false
                }
            }
        } else {
            // Logs broadcasts that arrive while view 2 is not showing or the main control activity
            // is absent.
            Log.e("TAG", "updatePage5ByData: AAAAAAAAAA33333")
        }
    }
}
