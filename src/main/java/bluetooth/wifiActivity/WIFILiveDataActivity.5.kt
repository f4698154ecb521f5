package bluetooth.wifiActivity

import android.util.Log
import bluetooth.view.AreaDownloadFirmwareWindow
import bluetooth.view.AreaSecurityCodeWindow
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.http.HttpHelper
import com.smart.datalibrary.data.http.data.FirmwareInfoResult
import java.io.File
import java.io.FileReader
import java.util.Locale
import java.util.Scanner
import alterio.BaseActivity
import alterio.HomeFragment
import util.Utils

class WIFILiveDataActivity : BaseActivity() {
    companion object {
        lateinit var liveDataActivity: WIFILiveDataActivity
        /**
         * Throws if liveDataActivity has not been assigned yet.
         */
        fun getInstance(): WIFILiveDataActivity {
            return liveDataActivity
        }
    }

    var historyTimeOut: Runnable = historyTimeOutTask(this)

    var safetyCode: String = ""
    lateinit var areaSecurityCodeWindow: AreaSecurityCodeWindow
    lateinit var firmwareInfoResult: FirmwareInfoResult
    private var areaDownloadFirmwareWindow: AreaDownloadFirmwareWindow? = null
    var OTADataListRow = 0
    private var SEND_TYPE_DEFAULT = 0  //默认初始字节发送
    private var retrySum = 0
    private var oldDevice = true
    val SEND_TYPE_BOOT_REQUEST = 1   //请求数据
    val SEND_TYPE_BOOT_CHECK = 2   //请求校验
    val SEND_TYPE_FLASH_CLEAR = 3    //固件擦除
    val SEND_TYPE_BOOT_DATA = 4    //数据填充
    val SEND_TYPE_BOOT_FINISH = 5    //升级结束
    var OTADataList = ArrayList<String>()
    var strFileCheckSum = ""
    var sendDataType = 0
    private lateinit var OTARetryRunnable : Runnable

    fun getSecurityCode() {
        areaSecurityCodeWindow = AreaSecurityCodeWindow(getMContext(), R.style.dialog_style, object : AreaSecurityCodeWindow.PeriodListener {
            override fun refreshListener(code: String) {
                getFirmwareInfo(code)
                // Kept so that BMSOTAResult can later report with the same code.
                safetyCode = code
            }

            override fun cancelListener() {
            }
        },getString(R.string.shuru_anquan_gujian))
        if (!areaSecurityCodeWindow.isShowing)
            areaSecurityCodeWindow.show()
    }

    fun getFirmwareInfo(code: String) {
        //productId, fwVersion, targetVersion,sNCode, safetyCode
        var iotId = HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId
        // Uses the device SN code when its state is known and the code passes SNCodeCheck;
        // otherwise it uses the iotId.
        if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId] != null) {
            if (!Utils.SNCodeCheck(DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.SNCode))
                iotId = HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId
            else
                iotId = DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.SNCode
        }
        HttpHelper.getInstance().getFirmwareInfo(DemoApplication.getInstance().language,code, iotId, object : HttpHelper.HttpCallBack{
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                firmwareInfoResult = strResultInfo as FirmwareInfoResult
                showFirmwareInfo(firmwareInfoResult)
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                showToast(getString(R.string.chaxun_gujian_shibai) + strErrorInfo)
                // A failed query is also reported to the server as a failed upgrade.
                BMSOTAResult(false)
            }
        })
    }

    fun showFirmwareInfo(firmwareInfoResult: FirmwareInfoResult) {
        areaSecurityCodeWindow.dismiss()
        // Integer division, so 1500 bytes shows as "1KB".
        val fileBit = firmwareInfoResult.data.fileSize / 1024
        areaDownloadFirmwareWindow = AreaDownloadFirmwareWindow(getMContext(), R.style.dialog_style,firmwareInfoResult.data.versions,
            "" + fileBit + "KB",  showFirmwareInfoListener())
        // The download window is not shown while the loading dialog is still open.
        if (!loadingDialog.isShowing)
            areaDownloadFirmwareWindow!!.show()
    }

    fun downloadFile () {
        HttpHelper.getInstance().onDownloadFirmware(this ,firmwareInfoResult.data.originFileName, firmwareInfoResult.data.fileUrl, downloadFileCallback())
    }

    fun BMSOTAResult (state: Boolean) {
        val iotId: String
        if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId] != null) {
            if (!Utils.SNCodeCheck(DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.SNCode))
                iotId = HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId
            else
                iotId = DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.SNCode
        } else {
            iotId = HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId
        }
        HttpHelper.getInstance().BMSOTAResult(DemoApplication.getInstance().language, iotId, safetyCode, bmsOtaResultCallback(), state)
    }

    fun fileSplit() {
        OTADataList.clear()
        val s19File = File(cacheDir.path + "/" + firmwareInfoResult.data.originFileName)
        // Without the downloaded file no upgrade starts, and the previous row list is already
        // cleared.
        if (!s19File.exists()) {
            showToast(getString(R.string.wenjian_bu_cunzai))
            return
        }
        val fr = FileReader(s19File.path)
        val s = Scanner(fr)
        //从文本列表中依次获取每个数据行，计算出全部文件的校验和
        var fileCheckSum = 0
        while (s.hasNextLine()) {
            val usefulStr = s.nextLine()
            // Only lines starting with "S3" (any case) are kept and counted; all other lines are
            // skipped.
            if (usefulStr.length >= 2 && usefulStr.substring(0,2).equals("S3", true)) {
                val nowByteArray = usefulStr.toByteArray()
                val nowLength = nowByteArray.size
                for (i in 0 until nowLength)
                    // Sums the ASCII codes of the line text, including the "S3" prefix, not the
                    // decoded hex bytes. An Int overflow wraps around silently.
                    fileCheckSum += nowByteArray[i]
                OTADataList.add(usefulStr)
            }
        }
        // A negative sum prints as its 32-bit two's complement, e.g. -1 gives "FFFFFFFF", so the
        // result is always 8 digits.
        strFileCheckSum = String.format(Locale.ENGLISH, "%08X", fileCheckSum)
        Log.e("LiveDataActivity", "升级文件拆包完成，共" + OTADataList.size + "行，总的校验和：" + strFileCheckSum + ",fileSplit: s19File.path=" + s19File.path)
        OTADataListRow = 0
        retrySum = 0
        // Resets the row and retry counters, then starts the upgrade sequence with the checksum
        // check step.
        sendDataType = SEND_TYPE_BOOT_CHECK
        mHandler.post(OTARetryRunnable)
    }

    fun getSEND_TYPE_DEFAULT() : Int {
        return SEND_TYPE_DEFAULT
    }

    //升级报文指令
    fun OTASendDataOrder(number: Int) {
        //旧设备所需升级数据是13个字节
        val byteArray = ByteArray(if (number == 4 && !oldDevice) 53 else 13)
        // Frames are 13 bytes: 0xA5, 0x40, the command number, a payload length of 8, the payload
        // at 4..11, and a last byte this method leaves at 0. A new-device data frame is 53 bytes
        // with a length of 0x30 (48).
        byteArray[3] = 0x8
        //判断如果是新设备，则发送的数据长度多出来40个字节
        if ((number == 4) && !oldDevice) {
            byteArray[3] = 0x30
        }
        byteArray[0] = 0xA5.toByte()
        byteArray[1] = 0x40
        byteArray[2] = number.toByte()
        when(number) {
            //请求进入升级模式
            SEND_TYPE_BOOT_REQUEST -> {
                for (i in 0..7) {
                    byteArray[4 + i] = 0
                }
                sendOTADataInfo(byteArray)
            }
            //升级文件数据校验
            SEND_TYPE_BOOT_CHECK -> {
                for (i in 0..3) {
                    // Splits the 8-digit hex checksum into 4 bytes, high byte first, e.g.
                    // "0001A2F3" gives 00 01 A2 F3. It needs fileSplit to have set strFileCheckSum
                    // first.
                    byteArray[4 + i] = strFileCheckSum.substring(i*2, (i+1) * 2).toInt(16).toByte()
                }
                for (i in 0..3) {
                    byteArray[8 + i] = 0
                }
                sendOTADataInfo(byteArray)
            }
            //擦除升级区固件
            SEND_TYPE_FLASH_CLEAR -> {
                for (i in 0..7) {
                    byteArray[4 + i] = 0
                }
                sendOTADataInfo(byteArray)
            }
            //数据填充
            SEND_TYPE_BOOT_DATA -> {
                sendFileDataByDevType(byteArray)
            }
            //升级结束
            SEND_TYPE_BOOT_FINISH -> {
                for (i in 0..7) {
                    byteArray[4 + i] = 0
                }
                sendOTADataInfo(byteArray)
            }
        }
    }

}
