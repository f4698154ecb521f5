/*
 * Receives device-reply broadcasts for the settings screen and applies them to the
 * SetValueActivity passed in the constructor: it refreshes views, closes loading dialogs, cancels
 * or reposts timeout and read-back runnables, and sends follow-up read commands. A rename result
 * is handled first, by matching the MAC extra against the selected device and, on success, saving
 * the device details over HTTP. Every other action is handled only while MainControlActivity shows
 * view number 2 and the BLE_MAC extra matches the selected device. Write replies set writeReply
 * and post a delayed read-back, and the read replies then call checkSetTheResult or close the
 * dialog. Several blocks are independent ifs, so one action can run more than one of them.
 */
package bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.http.HttpHelper

import java.io.Serializable

/**
 * Holds the activity and reads or writes its public fields and runnables directly, so it must only
 * live as long as that activity's views and handlers are usable.
 */
class SetValueBroadcastReceiver(val setValueActivity: SetValueActivity) : BroadcastReceiver() {

    /**
     * Each block keys on the intent action and compares it ignoring case, so a null action matches
     * no block and the method does nothing.
     */
    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        val action = intent.action
        // This rename block does not return after it finishes, so the view-2 section below is
        // still checked for the same broadcast.
        if (action.equals("BROADCAST_SEND_CHANGE_NAME", ignoreCase = true)){
            val mac = intent.getStringExtra("MAC")
            val isSendSuccess = intent.getBooleanExtra("STATE", false)
            // The reply counts only if the MAC extra equals the selected device's address, case
            // ignored; replies for other devices are dropped without a toast.
            if (ConnectTypeActivity.getInstance().nowSelectDevice.address.equals(mac, ignoreCase = true)) {
                if (isSendSuccess) {
                    setValueActivity.showToast(setValueActivity.getString(R.string.xiugai_mingcheng_chenggong))
                    val versions =
                        ConnectTypeActivity.getInstance().nowSelectDevice.versions
                    // Characters 10 and 11 of versions are parsed as hex, so a versions string
                    // with "03" there gives 3; a string shorter than 12 characters or non-hex
                    // digits there throws.
                    val protocolType = versions.substring(10, 12).toInt(16)
                    // With protocol type 3 the loading dialog is closed here; any other value only
                    // sets isChangeName on the selected device.
                    if (protocolType == 3) {
                        if (setValueActivity.loadingDialog.isShowing) {
                            setValueActivity.loadingDialog.dismiss()
                        }
                    } else {
                        ConnectTypeActivity.getInstance().nowSelectDevice.isChangeName = true
                    }
                    val deviceState =
                        DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    // Requires a state-map entry for the selected address; without one the !!
                    // throws before any HTTP call.
                    val snCode = deviceState!!.sNCode
                    // A blank SN returns from onReceive as a whole, so neither the save nor any
                    // view-2 handling runs for this broadcast.
                    if (snCode.trim() == "") {
                        return
                    }
                    val httpHelper = HttpHelper.getInstance()
                    val language = DemoApplication.getInstance().language
                    // The new name is read back from the rename EditText on view5 and trimmed, not
                    // taken from the intent.
                    val cName = setValueActivity.view5.findViewById<EditText>(R.id.etChangeName)
                    val name = cName.text.toString().trim()
                    // sn, the versions and the production time are looked up again from the same
                    // state-map entry that supplied snCode.
                    val sn = DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sNCode
                    val address = ConnectTypeActivity.getInstance().nowSelectDevice.address
                    val version =
                        DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strVersionByApplication
                    val mcuBleVersion =
                        DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strVersionByMCU
                    val controllerVersion =
                        DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strVersionByMachine
                    val mProductDate =
                        DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strProductionTime
                    val pid = ConnectTypeActivity.getInstance().nowSelectDevice.pid
                    // The receiver itself is passed into SaveThingCallBack, giving the callback
                    // access to setValueActivity.
                    httpHelper.SaveThing(
                        language,
                        name,
                        sn,
                        address,
                        version,
                        mcuBleVersion,
                        controllerVersion,
                        mProductDate,
                        pid,
                        0,
                        SaveThingCallBack(this)
                    )
                } else {
                    setValueActivity.showToast(setValueActivity.getString(R.string.xiugai_mingcheng_shibai))
                }
            }
        }
        // Everything below runs only while view number 2 is shown; getInstance() is checked for
        // null first, so the field read cannot hit a null instance.
        if (MainControlActivity.getInstance() != null && MainControlActivity.getInstance().NowShowViewNumber == 2) {
            val mac = intent.getStringExtra("BLE_MAC")
            // The view-2 actions carry BLE_MAC, unlike the MAC extra read by the rename block; a
            // missing extra or a different device ends handling here.
            if (!mac.equals(ConnectTypeActivity.getInstance().nowSelectDevice.address, ignoreCase = true)) {
                return
            }
            // Refreshes all five pages from the device state before checkSetTheResult compares the
            // reply with the pending setting.
            if (action.equals("BROADCAST_RECVPIPE_TYPE_SETINFO", ignoreCase = true)) {
                setValueActivity.updatePage1ByData()
                setValueActivity.updatePage2ByData()
                setValueActivity.updatePage3ByData()
                setValueActivity.updatePage4ByData()
                setValueActivity.updatePage5ByData()
                setValueActivity.checkSetTheResult(
                    128,
                    168,
                    "BROADCAST_RECVPIPE_TYPE_SETINFO"
                )
                // The follow-up read is sent only while MainControlActivity has a read timer and
                // bleCombination holds a connection for the selected address; otherwise nothing is
                // sent.
                val send0SByteArray =
                    CreateCtrDataHelper.getReadDataByLocNumber(201, 3)
                if (MainControlActivity.getInstance().timerReadData != null) {
                    val regulate =
                        ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    if (regulate != null) {
                        regulate.startSendData(send0SByteArray)
                    }
                }
            } else if (action.equals("BROADCAST_RECVPIPE_TYPE_PWD", ignoreCase = true)) {
                Log.e("", "onReceive: 接收到密码的回复查询读协议类型数据")
                // Starts the D7 read chain after a password reply.
                setValueActivity.D7SendSum = 0
                // The send counter is reset before D7Runnable is scheduled, so it starts from zero
                // one second later.
                setValueActivity.handler.postDelayed(setValueActivity.D7Runnable, 1000)
            }else if (action.equals(
                    "BROADCAST_READ_HISTORY_REPLY",
                    ignoreCase = true
                )) {
                // When this check is true the method returns, which ends the whole call, not just
                // this branch.
                if (MainControlActivity.getInstance() == null || MainControlActivity.getInstance().NowShowViewNumber != 2) {
                    return
                }
                // isShowActivity lets only one history reply open HistoryActivity; it is set false
                // after the launch, so later replies do nothing until it is set true again.
                if (MainControlActivity.getInstance().isShowActivity) {
                    setValueActivity.loadingDialog.dismiss()
                    // The history timeout is removed from mHandler, the handler it is expected on,
                    // so it cannot fire after the page opens.
                    setValueActivity.mHandler.removeCallbacks(setValueActivity.historyTimeOut)

                    setValueActivity.startActivity(
                        Intent(setValueActivity.mContext, HistoryActivity::class.java)
                            .putExtra(
                                "alarmInfoList",
                                LiveDataActivity.getInstance().alarmInfoList as Serializable
                            )
                    )
                    MainControlActivity.getInstance().isShowActivity = false
                }
            }
            // OTA replies go to one of two worker threads: the send thread while isSendOTAFile is
            // true, else the address thread. A null thread receives nothing.
            if (action.equals("BROADCAST_OTA", ignoreCase = true)) {
                val bytes = intent.getByteArrayExtra("OTA_RECEIVE_DATA")
                if (setValueActivity.isSendOTAFile) {
                    setValueActivity.sendOTAAddrThread?.recvValue = bytes
                    setValueActivity.sendOTAAddrThread?.isResultCallBack = true
                } else {
                    setValueActivity.getOTAAddrThread?.recvValue = bytes
                    setValueActivity.getOTAAddrThread?.isResultCallBack = true
                }
            }
            if (action.equals(
                    "BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE",
                    ignoreCase = true
                )) {
                Log.e("", "onReceive: 接收到查询读协议类型数据")
                val protocolType =
                    setValueActivity.view5.findViewById<TextView>(R.id.protocolType_text)
                // strProtocolType and strCommunicationMode are used as indexes into the activity's
                // name arrays, so each value must be within its array's bounds and both arrays
                // must be non-null.
                protocolType.text =
                    setValueActivity.protocolTypeArray!![DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strProtocolType]
                val communicationMode =
                    setValueActivity.view5.findViewById<TextView>(R.id.communicationMode_text)
                communicationMode.text =
                    setValueActivity.communicationModeArray!![DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strCommunicationMode]
                // When the dialog is up and sendLocation and sendValue are both 0, no value write
                // is pending, so the read reply alone counts as success.
                if (setValueActivity.loadingDialog.isShowing
                    && setValueActivity.sendLocation == 0
                    && setValueActivity.sendValue == 0
                ) {
                    setValueActivity.loadingDialog.dismiss()
                    setValueActivity.handler.removeCallbacks(setValueActivity.setOutTimeRunnable)//移除超时任务
                    setValueActivity.showToast(setValueActivity.getString(R.string.shezhi_chenggong)) //设置成功
                } else {
                    // Otherwise a write is assumed pending, and checkSetTheResult decides the
                    // outcome over locations 209 to 210.
                    setValueActivity.writeReply = true
                    setValueActivity.checkSetTheResult(
                        209,
                        210,
                        "BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE"
                    )
                }
                // xieyiRunnable is scheduled 3.3 seconds later on both branches.
                setValueActivity.handler.postDelayed(setValueActivity.xieyiRunnable, 3300)
            }
            if (action.equals(
                    "BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE",
                    ignoreCase = true
                )) {
                Log.e("TAG", "onReceive: 设置页面收到写通讯方式和协议类型的广播")
                setValueActivity.writeReply = true
                // Posted on mHandler, not handler, one second after the write reply.
                setValueActivity.mHandler.postDelayed(setValueActivity.D1D2Runnable,1000)
            }
            if (action.equals(
                    "BROADCAST_READ_FORCESTART",
                    ignoreCase = true
                )) {
                // The reply cancels any pending D7Runnable. D8Runnable is removed before it is
                // posted, so only one copy is queued and it runs next.
                setValueActivity.handler.removeCallbacks(setValueActivity.D7Runnable)
                Log.e(
                    "TAG",
                    "onReceive: 上层收到0XD7的回复"+DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.forceStart)
                // D8Runnable is posted with no delay.
                setValueActivity.handler.removeCallbacks(setValueActivity.D8Runnable)
                setValueActivity.handler.post(setValueActivity.D8Runnable)
                val force_start =
                    DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.forceStart
                // Only values 1 to 180, bounds included, close the dialog and show the countdown;
                // for example 60 cancels the timeout and shows a 60 countdown, while 0 or 200
                // leaves the dialog and timeout untouched.
                if (force_start in 1..180) {
                    setValueActivity.handler.removeCallbacks(setValueActivity.setOutTimeRunnable)//移除超时任务
                    if (setValueActivity.loadingDialog.isShowing) {
                        setValueActivity.loadingDialog.dismiss()
                    }
                    // A countdown already on screen is not restarted, so repeated replies do not
                    // reset its time.
                    if (!setValueActivity.areaCountDownWindow.isShowing){
                        setValueActivity.areaCountDownWindow.show()
                        setValueActivity.areaCountDownWindow.setTime(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.forceStart)
                    }
                }
            }
            if (action.equals(
                    "BROADCAST_READ_CALEFACTION",
                    ignoreCase = true
                )) {
                // Any pending D8Runnable is cancelled so this reply is not followed by a duplicate
                // read.
                setValueActivity.handler.removeCallbacks(setValueActivity.D8Runnable)
                Log.e("TAG", "onReceive: 上层收到0XD8的回复"+DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.calefaction)
                // The heating flag sets the same switch image on view5 and view3, keeping both
                // pages consistent.
                if (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.calefaction) {
                    setValueActivity.view5.findViewById<ImageView>(R.id.imgJiaReSwitch)
                        .setImageResource(R.drawable.img_switch_open)
                    setValueActivity.view3.findViewById<ImageView>(R.id.imgJiaReSwitch3)
                        .setImageResource(R.drawable.img_switch_open)
                } else {
                    setValueActivity.view5.findViewById<ImageView>(R.id.imgJiaReSwitch)
                        .setImageResource(R.drawable.img_switch_close)
                    setValueActivity.view3.findViewById<ImageView>(R.id.imgJiaReSwitch3)
                        .setImageResource(R.drawable.img_switch_close)
                }
                // The reply is checked as a setting result only while the loading dialog shows,
                // which marks a set in progress; otherwise it only refreshes the switches.
                if (setValueActivity.loadingDialog.isShowing) {
                    setValueActivity.checkSetTheResult(
                        216,
                        216,
                        "BROADCAST_READ_CALEFACTION"
                    )
                }
                // shijiRunnable is posted every time a heating reply arrives, whether or not a set
                // was in progress.
                setValueActivity.handler.post(setValueActivity.shijiRunnable)
            }
            if ((action.equals(
                    "BROADCAST_WRITE_FORCESTART",
                    ignoreCase = true
                )
                )) {
                // After the write reply the value is read back one second later through
                // D7Runnable.
                setValueActivity.writeReply = true
                setValueActivity.handler.postDelayed(setValueActivity.D7Runnable, 1000)
            }
            if (action.equals(
                    "BROADCAST_WRITE_CALEFACTION",
                    ignoreCase = true
                )) {
                // After the write reply the value is read back one second later through
                // D8Runnable.
                setValueActivity.writeReply = true
                setValueActivity.handler.postDelayed(setValueActivity.D8Runnable, 1000)
            }
            // After the state reply is shown and checked, a read for locations from 204 with count
            // 5 is sent if the selected device has a connection in bleCombination.
            if (action.equals("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE", ignoreCase = true)
            ) {//查询均衡参数
                setValueActivity.updateJunHengState()
                setValueActivity.checkSetTheResult(
                    62,
                    70,
                    "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE"
                )
                Log.e("MainControlActivity", "查询均衡参数！！！")

                val send0XCCByteArray =
                    CreateCtrDataHelper.getReadDataByLocNumber(204, 5)

                val regulate =
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                if (regulate != null) {
                    regulate.startSendData(send0XCCByteArray)
                }
            }
            if (action.equals(
                    "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET",
                    ignoreCase = true
                )) {
                // The values reply is displayed and then checked against locations 204 to 208; no
                // further read is sent.
                setValueActivity.updateJunHengValueState()
                setValueActivity.checkSetTheResult(
                    204,
                    208,
                    "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET"
                )
            }
            // The same SETINFO action also matched the first branch above, so one broadcast
            // refreshes the five pages, updates the balance info, runs checkSetTheResult twice and
            // sends two read requests.
            if (action.equals(
                    "BROADCAST_RECVPIPE_TYPE_SETINFO",
                    ignoreCase = true
                )) {
                setValueActivity.updateJunHengInfo()
                setValueActivity.checkSetTheResult(
                    128,
                    168,
                    "BROADCAST_RECVPIPE_TYPE_SETINFO"
                )
                Log.e("MainControlActivity", "查询均衡状态！！！")
                // The second request reads from location 62 with count 9 and is sent without the
                // read-timer check used in the first branch.
                val send0XAEByteArray =
                    CreateCtrDataHelper.getReadDataByLocNumber(62, 9)
                val regulate =
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                if (regulate != null) {
                    regulate.startSendData(send0XAEByteArray)
                }
            }
            if (action.equals("CMD_HEAD_WRITE_8110_ACTION", ignoreCase = true)) {

            }
            if (action.equals("CMD_HEAD_READ_8103_ACTION")) {

            }
            if (action.equals("BROADCAST_BMS_WRITE_DATA", ignoreCase = true)) {
                setValueActivity.writeReply = true
                //写数据回复
                setValueActivity.handler.removeCallbacks(setValueActivity.timeRunnable)
                // Removing timeRunnable before reposting keeps a single copy queued, so each write
                // reply pushes it back to two seconds from now.
                setValueActivity.handler.postDelayed(setValueActivity.timeRunnable, 2000)
                val stringExtra = intent.getStringExtra("D206")
                // A missing D206 extra becomes the text "null" through toString(), so it never
                // equals "F2" and the dialog and timeout stay in place.
                if (stringExtra.toString().equals("F2", ignoreCase = true)) {
                    if (setValueActivity.loadingDialog.isShowing) {
                        setValueActivity.loadingDialog.dismiss() //停止转圈
                    }
                    setValueActivity.showToast(setValueActivity.getString(R.string.shezhi_chenggong)) //设置成功
                    setValueActivity.handler.removeCallbacks(setValueActivity.setOutTimeRunnable) //移除超时任务
                    // Clearing sendLocation, sendValue and writeReply marks no write as pending,
                    // which the protocol-type read branch relies on to treat a later read reply as
                    // plain success.
                    setValueActivity.sendLocation = 0
                    setValueActivity.sendValue = 0
                    setValueActivity.writeReply = false
                }
            }
        }
    }

}
