package bluetooth.NEWBLE

import android.util.Log
import bluetooth.view.AreaDownloadFirmwareWindow
import bluetooth.view.AreaSecurityCodeWindow
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.http.HttpHelper
import com.smart.datalibrary.data.http.data.FirmwareInfoResult
import alterio.BaseActivity
import util.Utils
import java.io.File
import java.io.FileReader
import java.util.Locale
import java.util.Scanner

class LiveDataActivity : BaseActivity() {
    companion object {
        lateinit var liveDataActivity: LiveDataActivity

        fun getInstance(): LiveDataActivity = liveDataActivity
    }

    private var oldDevice = true

    var historyTimeOut: Runnable = object : Runnable {
        override fun run() {
            if (loadingDialog.isShowing) loadingDialog.dismiss()
        }
    }

    var safetyCode : String = ""
    lateinit var areaSecurityCodeWindow:AreaSecurityCodeWindow
    //获取安全码
    private var chaxuntag : Boolean = false//0是安全码获取按钮，1是安全码查询按钮


    fun getSecurityCode(tag : Boolean){
        chaxuntag = tag
        areaSecurityCodeWindow = AreaSecurityCodeWindow(mContext, R.style.dialog_style,object : AreaSecurityCodeWindow.PeriodListener{
            override fun refreshListener(code: String) {
                getFirmwareInfo(code)
                safetyCode = code
            }

            override fun cancelListener() {

            }
        },getString(R.string.shuru_anquan_gujian))
        if (!areaSecurityCodeWindow.isShowing)areaSecurityCodeWindow.show()
    }

    //查询固件信息
    fun getFirmwareInfo(code:String){
        var omi_sn_code = ConnectTypeActivity.getInstance().nowSelectDevice.address
        if (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!=null){
            if (!Utils.SNCodeCheck(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.SNCode))omi_sn_code = ConnectTypeActivity.getInstance().nowSelectDevice.address
            else omi_sn_code =  DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.SNCode
        }

        HttpHelper.getInstance().getFirmwareInfo(DemoApplication.getInstance().language,code,omi_sn_code,object : HttpHelper.HttpCallBack{
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                firmwareInfoResult = strResultInfo as FirmwareInfoResult
                showFirmwareInfo(firmwareInfoResult)
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                showToast(getString(R.string.chaxun_gujian_shibai)+strErrorInfo)
                BMSOTAResult(false)
            }

        })
    }

    private var areaDownloadFirmwareWindow: AreaDownloadFirmwareWindow?=null
    lateinit var firmwareInfoResult:FirmwareInfoResult
    var loadprogress=0
    fun showFirmwareInfo(firmwareInfoResult: FirmwareInfoResult) {
        areaSecurityCodeWindow.dismiss()
        val fileSize=firmwareInfoResult.data.fileSize/1024
        areaDownloadFirmwareWindow = AreaDownloadFirmwareWindow(mContext,R.style.dialog_style,firmwareInfoResult.data.versions,"${fileSize}KB",object : AreaDownloadFirmwareWindow.PeriodListener{
            override fun confirmListener() {
                if (!loadingDialog.isShowing){
                    loadingDialog.show()
                    downloadFile()
                }
            }

            override fun cancelListener() {

            }

        })
        if (!loadingDialog.isShowing)areaDownloadFirmwareWindow!!.show()

    }


    fun downloadFile(){
        HttpHelper.getInstance().onDownloadFirmware(this,firmwareInfoResult.data.originFileName,firmwareInfoResult.data.fileUrl,object :
            HttpHelper.HttpCallBack {
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                if (loadingDialog.isShowing)loadingDialog.dismiss()
                //文件分包
                fileSplit()
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                if (loadingDialog.isShowing)loadingDialog.dismiss()
            }

        })


    }



    fun BMSOTAResult(state: Boolean){
        var sncode:String = if (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!=null){
            if (!Utils.SNCodeCheck(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.SNCode))ConnectTypeActivity.getInstance().nowSelectDevice.address
            else DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.SNCode
        } else ConnectTypeActivity.getInstance().nowSelectDevice.address

        HttpHelper.getInstance().BMSOTAResult(DemoApplication.getInstance().language,sncode,safetyCode,object:HttpHelper.HttpCallBack{
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {

            }

            override fun onError(iCode: Int, strErrorInfo: String?) {

            }

        },state)
    }



    var OTADataList = ArrayList<String>()
    var strFileCheckSum = ""
    /**
     * s19文件拆包
     */
    fun fileSplit(){
        OTADataList.clear()
        val s19File = File("${cacheDir.path}/"+firmwareInfoResult.data.originFileName)   //本地安装包的路径
        if (!s19File.exists()){
            showToast(getString(R.string.wenjian_bu_cunzai))
            return
        }
        var totalChecksum = 0
        val activity = Scanner(FileReader(s19File.path))
        while (activity.hasNextLine()) {

            val buffer = activity.nextLine()
            val cmd = buffer.take(2)
            if (cmd.equals("S3", ignoreCase = true)) {
                for (b in buffer.toByteArray()) {
                    totalChecksum += b
                }

                OTADataList.add(buffer)
            }
        }
        strFileCheckSum = String.format(Locale.ENGLISH, "%08X", totalChecksum)
        Log.e("LiveDataActivity","升级文件拆包完成，共"+OTADataList.size+"行，总的校验和："+strFileCheckSum+",fileSplit: s19File.path="+s19File.path)
        OTADataListRow = 0
        retrySum = 0
        sendDataType = SEND_TYPE_BOOT_CHECK
        mHandler.post(OTARetryRunnable)

    }


    //当前文件的第几行
    var OTADataListRow = 0

    var SEND_TYPE_DEFAULT = 0x00
        private set
    val SEND_TYPE_BOOT_REQUEST = 0x01
    val SEND_TYPE_BOOT_CHECK = 0x02
    val SEND_TYPE_FLASH_CLEAR = 0x03
    val SEND_TYPE_BOOT_DATA = 0x04
    val SEND_TYPE_BOOT_FINISH = 0x05

    //发送类型：0默认,1请求进入升级模式，2校验，3清除存储，4数据，5完成
    var sendDataType = SEND_TYPE_DEFAULT

    //重试总数
    private var retrySum = 0
    /**
     * OTA data sender
     * send data every two seconds
     * maximum retry count: 3 times
     */
    private var OTARetryRunnable: Runnable = object : Runnable {
        override fun run() {
            when (sendDataType){
                SEND_TYPE_BOOT_REQUEST->{
                    if (retrySum <= 3) {
                        OTASendDataOrder(SEND_TYPE_BOOT_REQUEST)
                        retrySum++
                        mHandler.postDelayed(this, 2000)
                    } else {
                        showToast(getString(R.string.qingqiu_huiying_bengyi))
                    }
                }
                SEND_TYPE_BOOT_CHECK->{
                    if (retrySum <= 3) {
                        OTASendDataOrder(SEND_TYPE_BOOT_CHECK)
                        retrySum++
                        mHandler.postDelayed(this, 2000)
                    } else {
                        showToast(getString(R.string.jiaoyan_feiyi))
                    }
                }
                SEND_TYPE_FLASH_CLEAR->{
                    if (retrySum <= 3) {
                        OTASendDataOrder(SEND_TYPE_FLASH_CLEAR)
                        retrySum++
                        mHandler.postDelayed(this, 2000)
                    } else {
                        showToast(getString(R.string.chuli_shi_bai))
                    }
                }
                SEND_TYPE_BOOT_DATA->{
                    if (retrySum <= 3) {
                        OTASendDataOrder(SEND_TYPE_BOOT_DATA)
                        retrySum++
                        mHandler.postDelayed(this, 2000)
                    } else {
                        showToast(getString(R.string.fasong_shuju_feiyi))
                    }
                }
             SEND_TYPE_BOOT_FINISH->{
                 if (retrySum <= 3) {
                     OTASendDataOrder(SEND_TYPE_BOOT_FINISH)
                     retrySum++
                     mHandler.postDelayed(this, 2000)
                 }
             }

            }



        }
    }


    /**
     * OTA指令组包：包头0xA5，命令0x40，包类型，数据长度（新设备的数据包为48字节，其余为8字节）
     */
    fun  OTASendDataOrder(number:Int) {
        var sendData = ByteArray(13)
        sendData[3] = 0x08
        /*************程序包头，包序，包类型***************/
        if (number == 0x04 && !oldDevice){
            sendData = ByteArray(53)
            sendData[3] = 0x30
        }
        sendData[0] = 0xA5.toByte()
        sendData[1] = 0x40
        sendData[2] = number.toByte()

        when (number) {
            SEND_TYPE_BOOT_REQUEST->{
                //请求进入升级模式
                for (index in 0..7) sendData[4 + index] = 0x00
                sendOTADataInfo(sendData)
            }
            SEND_TYPE_BOOT_CHECK->{
                //数据校验
                for (index in 0..3) sendData[4 + index] = strFileCheckSum.substring(index * 2, index * 2 + 2).toInt(16).toByte()
                for (index in 0..3) sendData[8 + index] = 0x00
                sendOTADataInfo(sendData)
            }
            SEND_TYPE_FLASH_CLEAR->{
                //清除存储
                for (index in 0..7) sendData[4 + index] = 0x00
                sendOTADataInfo(sendData)
            }
            SEND_TYPE_BOOT_DATA->{
                //数据发送
                sendFileDataByDevType(sendData)

            }
            SEND_TYPE_BOOT_FINISH->{
                //发送完成
                for (index in 0..7) sendData[4 + index] = 0x00
                sendOTADataInfo(sendData)
            }
        }
    }
}
