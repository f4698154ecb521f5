package bluetooth.NEWBLE

import android.util.Log
import bluetooth.view.AreaAddWindowHint
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.BaseVolume
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.http.HttpHelper
import java.util.ArrayList
import alterio.BaseActivity

import util.Utils

// This file shows part of the class LiveDataActivity. This part covers sending OTA file
// data to the device, the checksum helper, the BMS OTA reply check and the save-info
// requests to the server. The listed members are declared in the other parts:
//   private val SEND_TYPE_BOOT_REQUEST: Int
//   var OTARetryRunnable: Runnable
//   var checkOTAStateRunnable: Runnable
//   var checkDateManufactureAndSNCodeRunnable: Runnable
//   fun BMSOTAResult(state: Boolean)
class LiveDataActivity:BaseActivity() {

    companion object {
        lateinit var liveDataActivity: LiveDataActivity

        fun getInstance(): LiveDataActivity {
            return liveDataActivity
        }
    }

    private var SEND_TYPE_DEFAULT = 0x00 //默认数据(主要用于APP查询后，模块返回数据)
    var retryResolutionFile = false //允许重新拆包
    lateinit var BMSUpFail: AreaAddWindowHint
    private var sendDataType = SEND_TYPE_DEFAULT

    private var OTADataList:ArrayList<String> = ArrayList() //升级文件数据
    private var OTADataListRow = 0 // 行
    var iSendNumber = 0 // 发送的包数
    private var oldDevice = true //数据格式是否是老版的
    var retrySum = 0 //重试次数
    var needShowHint = false
    var isCheckOTAOrder = 0


    /**
     * Each call sends one row, OTADataList[OTADataListRow]. An empty list gets exactly one
     * re-split attempt: the first time it schedules a boot request, and the next time it shows the
     * failure dialog instead.
     */
    private fun sendFileDataByDevType(sendByteData: ByteArray) {
        if (OTADataList.size < 1) {
            if (!retryResolutionFile){
                mHandler.removeCallbacks(checkOTAStateRunnable)
                sendDataType = SEND_TYPE_BOOT_REQUEST
                retrySum = 0
                mHandler.removeCallbacks(OTARetryRunnable)
                // The boot request is resent through OTARetryRunnable after 1000 ms, with the
                // retry count reset to 0.
                mHandler.postDelayed(OTARetryRunnable, 1000)
                Log.e("LiveDataActivity", "sendFileDataByDevType: 文件还没有拆包，需要重新拆包")
                retryResolutionFile = true
            }else{
                if (loadingDialog.isShowing){
                    loadingDialog.dismiss()
                    mHandler.removeCallbacks(OTARetryRunnable)
                }
                sendDataType = SEND_TYPE_DEFAULT
                if (!BMSUpFail.isShowing)
                    BMSUpFail.show()
            }
            return
        }


        val rowDataArray = OTADataList[OTADataListRow].toByteArray()
        Log.e("LiveDataActivity", "OTASendDataOrder: 发送升级包："+OTADataList[OTADataListRow]+"，第${OTADataListRow+1}行..." )

        //新版本设备一次发送48个字节，老版本设备每次发送8个字节
        if (!oldDevice) {
            // The row must be at most 48 bytes or arraycopy throws. Shorter rows are zero-padded
            // to 48.
            val buff = ByteArray(48)
            System.arraycopy(rowDataArray, 0, buff, 0, rowDataArray.size)
            for (i in 0 until 48-rowDataArray.size){
                buff[rowDataArray.size+i] = 0
            }
            for (i in 0..47){
                // The payload goes into bytes 4..51, so sendByteData needs at least 53 bytes, with
                // the last one kept for the checksum.
                sendByteData[i+4] = buff[i]
            }
            sendOTADataInfo(sendByteData)

        }else{
            var sendNumber = 0
            //对数据进行转化字节
            var maxCount = rowDataArray.size/8
            // Chunk count rounds up. For example, 20 bytes gives maxCount 3 and yu 4, so the last
            // chunk is 4 data bytes plus 4 zeros.
            var yu = rowDataArray.size%8
            if (yu > 0){
                maxCount += 1
            }
            //开启线程，50ms再发下一个数据包
            object : Thread() {
                override fun run() {
                    super.run()
                    while (sendNumber<maxCount){
                        //读取8个字节的核心数据，数据中不够+0
                        val buff = ByteArray(8)
                        if (sendNumber == maxCount - 1 && yu >0){
                            System.arraycopy(rowDataArray, sendNumber*8 , buff,0,yu)
                            for (i in 0 until 8-yu){
                                buff[yu+i] = 0
                            }
                        }else{
                            System.arraycopy(rowDataArray, sendNumber*8 , buff,0,8)
                        }

                        for (i in 0..7){
                            sendByteData[i+4] = buff[i]
                        }
                        //发送数据
                        sendOTADataInfo(sendByteData)

                        sendNumber++
                        //睡眠50毫秒
                        sleep(50)
                    }
                }
            }.start()
        }
    }



    /**
     * 添加校验位字节发送升级数据
     */
    private fun sendOTADataInfo(sendByteData: ByteArray) {
        //前多少字节包含和
        val buff = ByteArray(sendByteData.size-1)
        //拷贝
        System.arraycopy(sendByteData,0,buff,0,buff.size)
        //和
        val sum = makeCheckSumByBytes(buff)
        //添加和
        sendByteData[sendByteData.size-1] = sum

        // sendByteData is changed in place: its last byte now holds the sum of all the bytes
        // before it.
        Log.e("LiveDataActivity", "OTASendDataOrder: " +"  转成字符串"+ BaseVolume.bytesToHexString(sendByteData))

        //获取已连接设备--蓝牙
        val deviceData = ConnectTypeActivity.getInstance().bleCombination
        //根据设备地址获取设备对象
        val bluetoothRegulate = deviceData[ConnectTypeActivity.getInstance().nowSelectDevice.address]
        //发送数据
        bluetoothRegulate?.startSendData(sendByteData)
    }

    /**
     * Bytes are summed as signed values. Only the low 8 bits survive toByte, so this equals the
     * unsigned sum mod 256. For example, 0xFF + 0x02 is -1 + 2 = 1, giving 0x01, and 0x80 + 0x80
     * is -256, giving 0x00.
     */
    fun makeCheckSumByBytes(bytes: ByteArray): Byte {
        var checkSum = 0
        for (b in bytes) {
            checkSum += b.toInt()
        }
        return (checkSum % 256).toByte()
    }




    /**
     * 解析BMS升级回复
     */
    fun analysisBMSOTAReply(data:String):Boolean{
        // data is a hex string. Characters 8..9 are one reply byte, and only 01 counts as success.
        // The string needs at least 10 characters, or 12 on failure.
        val replyCode = data.substring(8,10).toInt(16)
        val state = when(replyCode){
            1 -> true
            else -> false
        }
        if (!state){
            // The error code shown is the reply byte plus the byte after it, as 4 hex characters.
            val itemCode = data.substring(8,12)
            showToast("error,code："+itemCode)

            if (loadingDialog.isShowing){
                mHandler.removeCallbacks(OTARetryRunnable)
            }
            sendDataType = SEND_TYPE_DEFAULT
            if (!BMSUpFail.isShowing)
                BMSUpFail.show()
            BMSOTAResult(false)
        }
        return state
    }



    //设备激活后，上报基本信息给云端，只保存一次
    var sended = false
    /**
     * sended is set only on success, so a failed or skipped report is tried again on the next
     * call.
     */
    fun sendSaveThing(){
        if (sended){
            return
        }
        // The request needs this device's state entry and a valid SN.
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address] == null){
            return
        }
        //激活前检验SN格式是否正确
        if (!Utils.SNCodeCheck(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getSNCode())){
            return
        }
        HttpHelper.getInstance().SaveThing(DemoApplication.getInstance().language, ConnectTypeActivity.getInstance().nowSelectDevice.getNameLong(), DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getSNCode(), ConnectTypeActivity.getInstance().nowSelectDevice.address,
            DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getStrVersionByApplication(), DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getStrVersionByMCU(), DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getStrVersionByMachine(), DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getStrProductionTime(), ConnectTypeActivity.getInstance().nowSelectDevice.getPID(),0, object : HttpHelper.HttpCallBack{
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                Log.e("TAG", "onSuccess: 主动上报基本信息成功" )
                sended = true
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {

            }
        })
    }

    //上报一些其他信息
    var timeStamp = 0L
    fun sendSaveThingInfo(){
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address] == null){
            return
        }
        //上报前检验SN格式是否正确
        if (!Utils.SNCodeCheck(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getSNCode())){
            return
        }

        //3分钟上报一次即可
        val currentMills = System.currentTimeMillis()
        // Reports go out at most once every 180000 ms. timeStamp starts at 0, so the first call
        // always passes.
        if (currentMills-timeStamp < 60000*3){
            return
        }
        // This is stamped before the request, so a failed report still waits the full 3 minutes.
        timeStamp = currentMills

        HttpHelper.getInstance().SaveThingInfo(DemoApplication.getInstance().language, DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.getSNCode(),  DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address],object : HttpHelper.HttpCallBack{
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                // Success here also sets sended, which stops later sendSaveThing calls.
                sended = true
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                showToast(strErrorInfo)
            }
        })
    }
















}
