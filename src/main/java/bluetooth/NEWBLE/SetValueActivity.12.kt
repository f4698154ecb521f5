package bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import bluetooth.circleprogress.utils.MiscUtil
import bluetooth.otaHelp.SendOTAFileThread
import bluetooth.otaHelp.WriterOperation
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.CheckPwdDialog

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.data.DeviceWorkInfo

import java.io.File
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import alterio.BaseActivity

/**
 * Screen for writing single device settings over BLE, checking each write by reading the value
 * back, polling live readings every second, and starting an OTA file send.
 */
class SetValueActivity : BaseActivity() {

    var broadcastReceiver:BroadcastReceiver?=null

    /**
     * Consecutive message codes 0 to 3, so each must stay unique if one is added or reordered.
     */
    val iUpdateLog = 0 // Check update
    val iUpdateStop = iUpdateLog + 1 // stop upgrade and write data
    val iRecvLog = iUpdateStop + 1 // Receive a log
    val iSendFile = iRecvLog + 1 // To send a file

    lateinit var areaAddWindowHint2: AreaAddWindowHint
    lateinit var view3: View

    val handler = Handler()
    lateinit var OTASucceedHandler : Handler
    lateinit var OTASucceedRunnable : Runnable
    var historyTimeOut: Runnable? = null

    private val iStartLication = 0 // The starting address of the register
    private lateinit var woperation: WriterOperation

    var isSendOTAFile = false
    var sendOTAAddrThread: SendOTAFileThread? = null

    override fun onCreateContentView(): Int {
        return R.layout.activity_set_value
    }

    override fun setUiBeforShow() {
        //注册广播
        var intentFilter= IntentFilter()
        intentFilter.addAction(Constans.BROADCAST_RECVPIPE_TYPE_SETINFO)
        intentFilter.addAction(Constans.BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE)
        intentFilter.addAction(Constans.BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET)
        intentFilter.addAction(Constans.BROADCAST_RECVPIPE_TYPE_JUNHENG)
        intentFilter.addAction(Constans.BROADCAST_RECVPIPE_TYPE_REALTIME)
        intentFilter.addAction(Constans.BROADCAST_READ_CALEFACTION)
        intentFilter.addAction(Constans.ACTION_REVCIVE_DATA)
        intentFilter.addAction(Constans.ACTION_SEND_DATA)
        intentFilter.addAction(Constans.RECV_OTA_ADDR)
        broadcastReceiver= object:BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                LogUtil.sE("chaoshi","run:设备记录实时电量1 ")
                // A null intent throws here, because of the !! operator.
                var action=intent!!.getAction()
                if(action.equals(Constans.BROADCAST_RECVPIPE_TYPE_SETINFO)){
                    LogUtil.sE("chaoshi","run:ccc ")
                    checkSetTheResult(Constans.LOCATION_JVELIANG_ZEROLOC,Constans.LOCATION_REALTIMELIANG_CURR_ZERO,Constans.BROADCAST_RECVPIPE_TYPE_SETINFO)

                }else if(action.equals(Constans.BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE))
                {
                    LogUtil.sE("chaoshi","run:aaaa ")
                    checkSetTheResult(Constans.LOCATION_READ_COMMOCATION_MODE,Constans.LOCATION_READ_COMMOCATION_PROTOTYPE,Constans.BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE)
                }else if(action.equals(Constans.BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET)){
                    LogUtil.sE("chaoshi","run:bbbb ")
                    checkSetTheResult(Constans.LOCATION_JUNHENG_SET_MIN,Constans.LOCATION_JUNHENG_SET_MAX,Constans.BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET)

                }else if(action.equals(Constans.BROADCAST_RECVPIPE_TYPE_JUNHENG)){
                    LogUtil.sE("chaoshi","run:设备记录实时电量3 ")
                    updateJunHengInfo()

                }else if(action.equals(Constans.BROADCAST_RECVPIPE_TYPE_REALTIME)){
                    LogUtil.sE("chaoshi","run:设备记录实时电量4 ")

                }
                else if(action.equals(Constans.BROADCAST_READ_CALEFACTION)){
                    LogUtil.sE("chaoshi","run:hhh ")
                    checkSetTheResult(Constans.LOCATION_READ_CALEFACTION,Constans.LOCATION_READ_CALEFACTION,Constans.BROADCAST_READ_CALEFACTION)

                }
                else if(action.equals(Constans.ACTION_SEND_DATA))
                {
                    refreshData("2",action)
                }else if (action.equals(Constans.RECV_OTA_ADDR)){
                    // 需要发送的起始地址
                    var startAddr = 0
                    // Any exception from reading the extra or starting the send is logged and
                    // dropped, so the receiver keeps running.
                    try {
                       startAddr = intent.getIntExtra("OTAAddr", 0)
                        if (startAddr == 0) {
                            startSendFile(startAddr)
                        } else {
                            OTAReceiveLogHandler.sendEmptyMessage(iRecvLog)
                        }
                        LogUtil.sI("uuupdata", "onReceive: startAddr = " + startAddr)
                    } catch (exception: Exception) {
                        LogUtil.sI("uuupdata", "onReceive: exception = " + exception.toString())
                    }
                }
            }

        }
        var manager= LocalBroadcastManager.getInstance(this)
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        manager.registerReceiver(broadcastReceiver!!,intentFilter)

        //执行OTAINFORunnable
        OTAInFoRunnble = Runnable{
            var thread=Thread()
            // run is the Kotlin scope function, so woperation is assigned on whichever thread
            // executes this Runnable. It must be set before startSendFile reads it, or the
            // lateinit access throws.
            thread.run{
                woperation = WriterOperation()
            }
        }
        //执行InitOTARunable的线程
        //检查设备状态，并弹出相应信息，如果连接正常，将发起OTA升级
        InitOTARunnable = Runnable {
            val checkThread = Thread(checkRunnable)
            checkThread.start()
        }

        //点击OTA升级后发起
        checkRunnable = Runnable {
            //获取选中的设备信息
            //获取连接设备的名字
            var fHardwareV=ConnectTypeActivity.getInstance().nowSelectDevice.device.name
            var fBinVer=F_BIN_VER

            val realSoftVer = fBinVer
            val realHardVer = fHardwareV

            var fileName11 = ""

            // Set from the device name whatever the version turns out to be.
            HARDWAR_VERSION = realHardVer

            // A file name is built only for "DC-CB1" with a version starting "4.", e.g. F_BIN_VER
            // "4.2" gives "TR01-MCUV4.2DC-CB1.bin".
            when (realHardVer) {
                "DC-CB1" -> when {
                    realSoftVer.startsWith("4.") -> {
                        fileName11 = "TR01-MCUV$realSoftVer$realHardVer.bin"
                        LogUtil.sI("uuubbb", "run: 11113333333")
                    }
                }
            }

        }

    }

    fun setSetValueMsg(list: List<Byte>) {
        var deviceWorkStateInfo = DeviceWorkInfo()
        deviceWorkStateInfo.strHardwardVersion = ConnectTypeActivity.getInstance().nowSelectDevice.device.getName()+""
        deviceWorkStateInfo.strControlPwd = StringControlPsw
        /*Get the highest address first, create a store, and then assign each location to that store.*/
        val file = File(MiscUtil.getSDPath() + "/DCCB2", "/" + "datas.ara")
        // An existing store is updated and its password copied back into StringControlPsw;
        // otherwise a new store is created from this device info.
        if (file.exists()) {
            val datas = XlsCurrentDataEntry(file)
            datas.updateDeviceInfo(deviceWorkStateInfo)
            StringControlPsw = datas.deviceInfo.strControlPwd
        } else {
            XlsCurrentDataEntry.createCurrentDataXls(deviceWorkStateInfo)
        }
        RefrushShowValue(list)
        setCheckValueChecked()
    }

    fun setCheckValueChecked(){

    }

    fun RefrushShowValue(list: List<Byte>){
        if(ConnectTypeActivity.getInstance().isBleConnect!!){
            val deviceWorkStateInfo = DeviceWorkInfo()
            deviceWorkStateInfo.strHardwardVersion = ConnectTypeActivity.getInstance().nowSelectDevice.device.getName() + ""
            deviceWorkStateInfo.strControlPwd = DataAnalysisHelper.StringControlPsw
            /*
            * 广播 更新数据存储xls
            * 查找最高的地址，建一个存放的数组，以后每个位置的都赋值到这个数组里
            * Broadcast update data storage XLS
                Find the highest address, build a storage array, and later assign each location to this array
            * */
            val file = File(MiscUtil.getSDPath() + "/DCCB2", "/" + "datas.ara")
            if (file != null && file.exists()) {
                val currendata: XlsCurrentDataEntry = XlsCurrentDataEntry(file)
                currendata.updateDeviceInfo(deviceWorkStateInfo)
            } else {
                XlsCurrentDataEntry.createCurrentDataXls(deviceWorkStateInfo)
            }
            /**
             * 检测到更新该界面的读值，设置过界面设置的值，不为0，每秒检测一次
             * */
            if (this != null) {
                // The coroutine only posts to handler, so timeRunnable still runs on the thread
                // whose Looper handler was created on.
                GlobalScope.launch {
                    handler.postDelayed(timeRunnable, 1000)
                }
            }

        }
    }
    
    /**
     * 结束当前定时器，重新设置定时器
     * */
    var timeRunnable: Runnable = Runnable {
        //针对当前界面的操作
        LogUtil.sI("tanshuju", "RefrushShowValue: 数据有改变")
        // The poll reschedules itself every 1000 ms only while connected; after a disconnect it
        // stops until posted again.
        if (ConnectTypeActivity.getInstance().isBleConnect!!) {
            DataAnalysisHelper.setStaticRunnable(historyTimeOut)
            DataAnalysisHelper.getDeviceRecordInfo(App.getApp()!!,
                ConnectTypeActivity.getInstance().nowSelectDevice.getAddress(), "BROADCAST_RECVPIPE_TYPE_SETINFO")

            // Raw values are in hundredths, e.g. fEP 1234 shows "12.34kWh". The !! throws if the
            // map has no entry for the selected address.
            item_epValue2!!.text = ((DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.fEP + 0) * 0.01f).toString() + "kWh"
            item_sharp_peakVlaue2!!.text = ((DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.fSharpEp + 0) *0.01f).toString() + "kWh"
            item_peakVlaue2!!.text=((DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.fPeakEp+0)*0.01f).toString()+"kWh"
            item_flatValue2!!.text=((DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.fFlatEp+0)*0.01f).toString()+"kWh"
            item_valleyValue2!!.text=((DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.fValleyEp+0)*0.01f).toString()+"kWh"

            view3.findViewById<TextView>(R.id.tvCurrent3).text = ((DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.fRealTimeCurr + 0) * 0.01f).toString() + "A"
            view3.findViewById<TextView>(R.id.tvPower3).text = (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.fRealTimePower.toString()) +"W"
            view3.findViewById<TextView>(R.id.tvFactor3).text = (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.fPowerFactory.toString())
            updateCurrentInfo()
            handler.postDelayed(timeRunnable, 1000)
        
        }
    }

     /**
      * The password dialog is skipped once MainControlActivity reports the password was checked;
      * either way the write goes out only after it passes.
      */
     private fun checkedPwd(iLocation: Int, iValue: Int, view: View) {
        if (MainControlActivity.getInstance().isCheckedPwd()) {
            hideInputMethodManager(view)
            sendDataByValue(iLocation, iValue)
        } else {
            val dialog = CheckPwdDialog(getMContext(), R.style.dialog_style)
            dialog.setOldPwd(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.strControlPwd)
            dialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                override fun onClick() {
                    hideInputMethodManager(view)
                    sendDataByValue(iLocation, iValue)
                }
            })
            dialog.show()
        }
    }

    /**
     * 0 means no write is pending, and checkSetTheResult ignores replies while it is 0.
     */
    var sendLocation = 0//Location being set up 设置中的位置

    var sendValue = 0//Set value 设置的值
    var writeReply = false//用于判断是否有返回值

     fun sendDataByValue(iLocation: Int, iValue: Int) {
        sendLocation = iLocation
        sendValue = iValue
        getLoadingDialog().showAndMsg(getString(R.string.qing_shaohou))
        // The 8 s timeout is posted before sending, so it still fires when bleCombination has no
        // entry for the address and nothing is sent. setOutTimeRunnable must be set by
        // initSetOutTimeOver first, or this lateinit access throws.
        handler.postDelayed(setOutTimeRunnable, 8000L)//进行timeOut检测,8秒后返回 此方法
        MainControlActivity.getInstance().startSendTimer(false)
        // Location 267 is encoded with getWriteDataByLocNumber2 and sent with startSendData2;
        // every other location uses the plain pair.
        if (iLocation == 267) {
            val bytes = CreateCtrDataHelper.getWriteDataByLocNumber2(iLocation, iValue)
            ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]?.startSendData2(bytes)

        } else {
            //其它设置
            val bytes = CreateCtrDataHelper.getWriteDataByLocNumber(iLocation, iValue)
            ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]?.startSendData(bytes)
        }
    }

     fun updateJunHengValueState() {
        view3.findViewById<TextView>(R.id.tvJunHengDianLiu3V3).setText(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.fJunHengDianLiuValue.toString() + "A")
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.isJunHengKaiGuanValue) {
            view3.findViewById<ImageView>(R.id.imgJunHengKaiGuan3).setImageResource(R.drawable.img_switch_open)
        } else {
            view3.findViewById<ImageView>(R.id.imgJunHengKaiGuan3).setImageResource(R.drawable.img_switch_close)
        }
    }

    fun updateJunHengInfo() {
        // Values are in thousandths, e.g. 3456 shows "3.456V". With iStartLication 0 the index
        // equals the register address.
        view3.findViewById<TextView>(R.id.tvJunHengDianYa3V3).setText(String.format(Locale.ENGLISH, "%.3f", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getContentByteArrayByReadSet()[163 - iStartLication] as Number).toFloat() * 0.001f) + "V")
        view3.findViewById<TextView>(R.id.tvJunHengDianCha3V3).setText(String.format(Locale.ENGLISH, "%.3f", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getContentByteArrayByReadSet()[164 - iStartLication] as Number).toFloat() * 0.001f) + "V")
    }

     fun checkSetTheResult(startLocation: Int, endLocation: Int, location: String) {

        // A reply is checked only when a write is pending, writeReply is true and the pending
        // location lies in this broadcast's inclusive range.
        if (sendLocation != 0) {
            if (writeReply) {
                if (sendLocation <= endLocation && sendLocation >= startLocation) {
                    var data1 = 0
                    if (location.equals("BROADCAST_RECVPIPE_TYPE_SETINFO")) {
                        data1 = (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getContentByteArrayByReadSet()[sendLocation - iStartLication] as Number).toInt()
                    } else if (location.equals("BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE")) {
                        // Mode and protocol type are each padded to four hex digits and joined,
                        // e.g. 0x0001 and 0x0002 give "00010002", which parses to 65538.
                        val protocol = String.format("%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getStrCommunicationMode()) + String.format("%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getStrProtocolType())
                        // "FFFFFFFF" exceeds Int.MAX_VALUE, so Integer.parseInt with radix 16
                        // would throw; that case maps to a fixed value instead.
                        data1 = if (protocol.equals("FFFFFFFF", ignoreCase = true)) {
                            65539
                        } else {
                            Integer.parseInt(protocol, 16)
                        }
                    } else if (location.equals("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET")) {
                        // This array starts at register 0xCC, e.g. location 0xCE reads index 2.
                        data1 = (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getContentByteArrayByReadSetCCtoD0()[sendLocation - 0xCC] as Number).toInt()
                    } else if (location.equals("BROADCAST_READ_CALEFACTION")) {

                        // An empty strCalefaction leaves data1 at 0, so only a sendValue of 0
                        // counts as success.
                        if(!DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.strCalefaction.equals("")){
                            data1 = Integer.parseInt(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.strCalefaction,16)
                        }

                    }
                    getLoadingDialog().dismiss()
                    if (sendValue == data1) {
                        showToast(getString(R.string.shezhi_chenggong))
                    } else {
                        showToast(getString(R.string.chongxing_chaoshi))
                        Log.e("chaoshi", "run:333333333 ")
                    }
                    // The pending timeout is cancelled and the write state cleared, so a later
                    // broadcast for the same range is not counted twice.
                    handler.removeCallbacks(setOutTimeRunnable)//移除runnable
                    sendLocation = 0
                    sendValue = 0
                    writeReply = false
                    // Removing before posting leaves a single one-second poll chain instead of
                    // two.
                    handler.removeCallbacks(timeRunnable)
                    handler.postDelayed(timeRunnable, 1000)
                }
            }
        }
    }

    private lateinit var setOutTimeRunnable:Runnable//set out time

     fun initSetOutTimeOver() {
         // On timeout the dialog closes, the pending write is cleared and the activity finishes.
         setOutTimeRunnable=Runnable {
             val progressHUD = getLoadingDialog()
             var msg = ""
             if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.getAddress()]!!.getContentByteArrayByReadSet()[Constans.LOCATION_REGISTER_INFO_NUMBER_3 - iStartLication] === Constans.SUCCESS_TAG) {
                 msg = "当前集中器通信成功"
             } else {
                 msg = "通信失败"
             }
             if (progressHUD != null) {
                 progressHUD.dismiss()
                 if (msg.isNullOrBlank()) {
                     msg = "操作超时"
                 }

                 if (this != null) {
                     showToast(msg, Toast.LENGTH_LONG)
                     sendLocation = 0
                     sendValue = 0
                     handler.removeCallbacks(setOutTimeRunnable)
                     finish()
                 }
             }
         }
    }

     fun sureCtrAction(iLocation: Int, iValue: Int, view: View, strMsg: String) {
        // One dialog is reused for every call; setListener replaces the listener so only the
        // latest location and value are sent.
        if (!::areaAddWindowHint2.isInitialized) {
            areaAddWindowHint2 = AreaAddWindowHint(getMContext(), R.style.dialog_style)
        }
        areaAddWindowHint2.updateContent(strMsg)
        areaAddWindowHint2.setListener(object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(addr: String) {
                checkedPwd(iLocation, iValue, view)
                // After a write to 0xF0 is started, MainControlActivity is finished as well.
                if(iLocation==0xF0){
                    var mcontrolActivitu=MainControlActivity.getInstance()
                    mcontrolActivitu?.finish()
                }
            }
        })
        areaAddWindowHint2.show()
    }


    /**
     * 启动SendOTAAddrThread
     */
    private fun startSendFile(iStartAddr: Int) {
        isSendOTAFile = true

        // The bundled asset "2322.bin" is copied out first, and its path is handed to
        // SendOTAFileThread.
        var filePath = MiscUtil.copyAssetGetFilePath("2322.bin", getMContext())
        val file = File(filePath)

        // Sending starts at iStartAddr within the file, using the address of the device selected
        // at this moment.
        sendOTAAddrThread = SendOTAFileThread(handler, woperation, ConnectTypeActivity.getInstance().nowSelectDevice.getAddress(), file, iStartAddr, 500)

        sendOTAAddrThread?.start()
    }
}
