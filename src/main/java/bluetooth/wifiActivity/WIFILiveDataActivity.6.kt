package bluetooth.wifiActivity

import android.util.Log
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.SendEmailWindowHint
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.BaseVolume
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.http.HttpHelper
import java.util.ArrayList
import alterio.BaseActivity
import alterio.HomeFragment
import util.Utils

class WIFILiveDataActivity : BaseActivity() {
    private var sendEmailWindowHint: SendEmailWindowHint? = null
    lateinit var BMSUpFail: AreaAddWindowHint


    companion object {
        lateinit var liveDataActivity: WIFILiveDataActivity

        fun getInstance(): WIFILiveDataActivity {
            // This throws UninitializedPropertyAccessException until liveDataActivity has been
            // assigned.
            return liveDataActivity
        }
    }

    var needShowHint = false


    private val SEND_TYPE_BOOT_REQUEST = 1

    private var sendDataType = 0

    private var OTADataListRow = 0

    var retryResolutionFile = false

    private var oldDevice = true

    private var SEND_TYPE_DEFAULT = 0

    private var OTADataList = ArrayList<String>()
    private fun sendFileDataByDevType(sendByteData: ByteArray) {
        // An empty package list gets one recovery attempt. The first time, a boot request is
        // scheduled 1 s later and retryResolutionFile is set. If the list is still empty next
        // time, the upgrade-failed dialog is shown.
        if (OTADataList.size < 1) {
            if (!retryResolutionFile) {
                // Cancelling the pending OTA state check and any queued retry first leaves only
                // one OTARetryRunnable pending.
                getMHandler().removeCallbacks(checkOTAStateRunnable)
                sendDataType = SEND_TYPE_BOOT_REQUEST
                retrySum = 0
                getMHandler().removeCallbacks(OTARetryRunnable)
                getMHandler().postDelayed(OTARetryRunnable, 1000)
                Log.e("LiveDataActivity", "sendFileDataByDevType: 文件还没有拆包，需要重新拆包")
                retryResolutionFile = true
            } else {
                if (getLoadingDialog().isShowing) {
                    getLoadingDialog().dismiss()
                    getMHandler().removeCallbacks(OTARetryRunnable)
                }
                sendDataType = SEND_TYPE_DEFAULT
                if (!BMSUpFail.isShowing) BMSUpFail.show()
            }
            return
        }
        // Each row string is converted with the platform default charset, and its bytes are the
        // payload for this row.
        val rowDataArray = OTADataList[OTADataListRow].toByteArray()
        Log.e(
            "LiveDataActivity", "OTASendDataOrder: 发送升级包：" + OTADataList[OTADataListRow] + "，第"
                    + (OTADataListRow + 1) + "行..."
        )
        if (oldDevice) {
            var iSendNumber = 0
            // Older devices take a row in 8-byte chunks. A 20-byte row gives 2 full chunks and a
            // 4-byte remainder, so 3 chunks, the last padded with 4 zeros.
            var iMaxCount = rowDataArray.size / 8
            val iYu = rowDataArray.size % 8
            if (iYu > 0) {
                iMaxCount += 1
            }
            val finalIMaxCount = iMaxCount
            // Chunks go out from a background thread with 50 ms between them. Every chunk
            // overwrites bytes 4..11 of the same sendByteData array.
            object : Thread() {
                override fun run() {
                    super.run()
                    while (iSendNumber < finalIMaxCount) {
                        val bs1 = ByteArray(8)
                        if (iSendNumber == finalIMaxCount - 1 && iYu > 0) {
                            //最后要发的包长度不足8字节
                            System.arraycopy(rowDataArray, iSendNumber * 8, bs1, 0, iYu)
                            //发送之前对当前最后不足8字节的空位置补0
                            for (i1 in 0 until 8 - iYu) {
                                bs1[iYu + i1] = 0
                            }
                        } else {
                            System.arraycopy(rowDataArray, iSendNumber * 8, bs1, 0, 8)
                        }
                        for (i in 0..7) {
                            sendByteData[i + 4] = bs1[i]
                        }
                        sendOTADataInfo(sendByteData)
                        iSendNumber++
                        Thread.sleep(50)
                    }
                }
            }.start()
        } else {
            //新设备 当前包一次性发完 不用分包
            val bs = ByteArray(48)
            // Newer devices take the whole row in one 48-byte block written to bytes 4..51. A row
            // longer than 48 bytes makes arraycopy throw.
            System.arraycopy(rowDataArray, 0, bs, 0, rowDataArray.size)
            //占位符补0
            for (i in 0 until 48 - rowDataArray.size) {
                bs[rowDataArray.size + i] = 0x00
            }
            for (i in 0..47) {
                sendByteData[i + 4] = bs[i]
            }
            sendOTADataInfo(sendByteData)
        }
    }


    private fun sendOTADataInfo(sendByteData: ByteArray) {
        // The checksum covers every byte except the last one, and the result is written into that
        // last byte.
        val bs = ByteArray(sendByteData.size - 1)
        System.arraycopy(sendByteData, 0, bs, 0, bs.size)
        val makeCheckSumByBytes = makeCheckSumByBytes(bs)
        sendByteData[sendByteData.size - 1] = makeCheckSumByBytes
        Log.e("LiveDataActivity", "OTASendDataOrder:   转成字符串" + BaseVolume.bytesToHexString(sendByteData))
    }

    /**
     * 对字节数组中的字节进行累加求和，再对256取模，得到校验和
     */
    fun makeCheckSumByBytes(bytes: ByteArray): Byte {
        // Bytes are signed, but taking the low 8 bits gives the same result as an unsigned sum.
        // For 0x80 and 0x01: -128 + 1 = -127, which becomes 0x81, the same as 128 + 1 = 129. An
        // empty array gives 0.
        var sum = 0
        for (b in bytes) {
            sum += b.toInt()
        }
        return (sum % 256).toByte()
    }

    /**
     * 解析升级信息
     */
    fun analysisBMSOTAReply(data: String): Boolean {
        // Hex characters 8..9 hold the status byte, and 1 means success. The reply needs at least
        // 10 characters, or 12 on failure for the toast, and those characters must be valid hex or
        // the parse throws.
        val isSuccess = data.substring(8, 10).toInt(16) == 1
        if (!isSuccess) {
            showToast("error,code：" + data.substring(8, 12))
            if (getLoadingDialog().isShowing) {
                getLoadingDialog().dismiss()
                getMHandler().removeCallbacks(OTARetryRunnable)
            }
            sendDataType = SEND_TYPE_DEFAULT
            if (!BMSUpFail.isShowing) BMSUpFail.show()
            BMSOTAResult(false)
        }
        return isSuccess
    }
    var checkOTAStateRunnable: Runnable = Runnable { } //检查升级是否失败


    var timeStamp = 0L
    var sended = false
    fun sendSaveThing() {
        // The report is sent at most once. sended is set only on success, so a failed or skipped
        // call is tried again on the next call.
        if (sended) {
            return
        }
        // Nothing is sent when the current device has no state entry or its SN code fails the
        // check.
        if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId] == null) {
            return
        }
        if (!Utils.SNCodeCheck(
                DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode
            )
        ) {
            return
        }

        // product a1tL1peZPEG is reported as type 2, all others as type 1
        var sl = 1
        if (HomeFragment.getInstance().nowCkDeviceInfoBean!!.productKey.equals(
                "a1tL1peZPEG", ignoreCase = true)
        ) {
            sl = 2
        }

        HttpHelper.getInstance().SaveThing(
            DemoApplication.getInstance().language, HomeFragment.getInstance().nowCkDeviceInfoBean!!.nickName,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode, "",
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.strVersionByApplication,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.strVersionByMCU,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.strVersionByMachine,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.strProductionTime,
            "", sl,
            object : HttpHelper.HttpCallBack {
                override fun onSuccess(iCode: Int, strResultInfo: Any) {
                    Log.e("TAG", "onSuccess: 主动上报基本信息成功")
                    sended = true
                }

                override fun onError(iCode: Int, strErrorInfo: String) {
                    showToast(strErrorInfo)
                }
            })
    }
    fun sendSaveThingInfo() {
        if (DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId] == null) {
            return
        }
        if (!Utils.SNCodeCheck(
                DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode
            )
        ) {
            return
        }
        val nowTime = System.currentTimeMillis()
        // Calls are throttled to one per 3 minutes (180000 ms). The timestamp is set before the
        // request, so a failed request also starts the 3-minute wait.
        if ((nowTime - timeStamp) < 3 * 60 * 1000) {
            return
        }
        timeStamp = nowTime

        HttpHelper.getInstance().SaveThingInfo(
            DemoApplication.getInstance().language,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]!!.sNCode,
            DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId],
            object : HttpHelper.HttpCallBack {
                override fun onSuccess(iCode: Int, strResultInfo: Any) {
                    // Success here also sets sended, so sendSaveThing returns early afterwards.
                    sended = true
                }

                override fun onError(iCode: Int, strErrorInfo: String) {
                    showToast(strErrorInfo)
                }
            })
    }


    var retrySum = 0
    var OTARetryRunnable = Runnable {
    }


    fun sendEmailWindow() {
        sendEmailWindowHint =
            SendEmailWindowHint(this, R.style.dialog_style, getString(R.string.fason_youxiang),
                object : SendEmailWindowHint.PeriodListener {
                    override fun refreshListener(period: String) {
                        sendXlsxFile(period)
                    }
                })
        if (sendEmailWindowHint!!.isShowing) {
            return
        }
        sendEmailWindowHint!!.show()
    }
}
