package bluetooth.NEWBLE

import android.annotation.SuppressLint
import android.util.Log
import bluetooth.view.AreaAddWindowHint
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.BaseVolume.Companion.bytesToHexString
import com.inuker.bluetooth.data.BaseVolume.Companion.getCRC
import com.inuker.bluetooth.data.BaseVolume.Companion.hexStringToBytes
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.smart.datalibrary.data.http.data.FirmwareInfoResult
import java.io.File
import java.util.Timer
import java.util.TimerTask
import alterio.BaseActivity
import alterio.util.FileUtil

class LiveDataActivity : BaseActivity(){
    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint
    var chaxuntag = false
    //连接后查询
    private val runnableConnectBLE = Runnable {
        // The queries below run only when the launching intent carries flag "connected"; otherwise
        // this runnable does nothing.
        if (intent.getStringExtra("flag") == "connected") {
            val blescale = ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
            if(SaveDeviceArray.getInstance(this)!!.getIsGetBleScaleBattery(ConnectTypeActivity.getInstance().nowSelectDevice.address) && BleScaleDatabase.getInstance(this)
                    .getDeviceType(ConnectTypeActivity.getInstance().nowSelectDevice.address) == AREA){

                CustomDatabase.getInstance(this)!!.getMetricTemDatabase(ConnectTypeActivity.getInstance().nowSelectDevice.address).let {
                    SaveDeviceArray.getInstance(this)!!.setIsMetricTem(it == "true")
                    SaveDeviceArray.getInstance(this)!!.setIsTambour(BleScaleDatabase.getInstance(this).getTambour(ConnectTypeActivity.getInstance().nowSelectDevice.address) == "1")
                    // An entry that is known to be disconnected stops here. A missing entry falls
                    // through, but the isConnected == true check below then skips sending.
                    if(ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.isConnected == false)
                        return@Runnable
                    if(blescale?.isConnected == true){
                        if (SaveDeviceArray.getInstance(this)!!.getIsTambour()) {
                            if(SaveDeviceArray.getInstance(this)!!.getBLEType() == 2){
                                blescale.startSendData(CreateCtrDataHelper.getAreaSetParame())
                            }else{
                                blescale.startSendData(CreateCtrDataHelper.getAreaSetParame())
                            }

                        } else {
                            if(SaveDeviceArray.getInstance(this)!!.getBLEType() == 2){
                                blescale.startSendData(CreateCtrDataHelper.getTambourParame())
                            }else{
                                blescale.startSendData(CreateCtrDataHelper.getTambourParame())
                            }

                            // Returning here means the data-size query at the end goes out only
                            // after the area parameters, not after the tambour parameters.
                            return@Runnable
                        }

                        blescale.startSendData(CreateCtrDataHelper.getAreaDataSize())

                    }
                }
            }else{
                // Devices that fail the battery/AREA check above get only the battery-voltage
                // query.
                blescale?.startSendData(CreateCtrDataHelper.getAreaBatteryVoltage())
            }



        }
    }
    @SuppressLint("SetTextI18n")
    fun checkBinFile(fileName: String): Boolean {
        // The name must be longer than 4 characters, so ".bin" alone gives false. The extension
        // compare ignores case.
        if (fileName.length > 4) {
            val strExtend = fileName.substring(fileName.length - 4, fileName.length)
            return strExtend.equals(".bin", true)
        }
        return false
    }

    companion object {
        /**
         * Must be assigned before getInstance() is called, or the lateinit access throws
         * UninitializedPropertyAccessException.
         */
        lateinit var liveDataActivity: LiveDataActivity
        fun getInstance(): LiveDataActivity {
            return liveDataActivity
        }
    }



    lateinit var firmwareInfoResult: FirmwareInfoResult
    lateinit var strUpdateResult: String

    private var strSendData:String? = null

    var binFileSendNumber = 0

    var bletag = 0

    private var isBinFileUp = false
    private var shengjitag = false


    private var iSendUpgradeOverCount = 0
    var chonglianhouchaxun = false

    @SuppressLint("SetTextI18n")
    fun binFileOTAResult(id: String, result: String) {

        if (id.equals("0F05", true)) {
            //检查设备是否处于升级状态的处理
            Log.e("LiveDataActivity", "查询设备是否处于升级状态，0x0F05,回复：$result")

            if (DemoApplication.getInstance().getValueBySharedPreferences("isbleotaing") == "yes") {

                // The whole reply is parsed as hex. A value of 0x5500, or a first byte of 0x55,
                // takes the else branch.
                if (result.toInt(16) != 0x5500 && result.substring(0, 2).toInt(16) != 0x0055) {

                    if (chaxuntag) {

                        // With chaxuntag set, the flag is raised without showing the dialog, so
                        // later replies will not show it either.
                        if (!checkBMSOTAWindowHint.isShowing && !shengjitag) {
                            // shengjitag keeps the hint dialog from being shown more than once per
                            // session.
                            shengjitag = true
                        }

                    } else {

                        if (!checkBMSOTAWindowHint.isShowing && !shengjitag) {
                            checkBMSOTAWindowHint.show()
                            shengjitag = true
                        }
                    }
                } else {
                    if (!checkBMSOTAWindowHint.isShowing && !shengjitag) {
                        checkBMSOTAWindowHint.show()
                        shengjitag = true
                    }
                }
                // A selected firmware file stops the status polling and the resend loop before
                // parsing, so the upgrade request starts a fresh resend cycle.
                if(isBinFileUp){
                    mHandler.removeCallbacks(checkOTAStateRunnable)
                    mHandler.removeCallbacks(runnableSendUpgradeOver)
                    analysisBinFile()
                }

            } else {
                if (result.toInt(16) != 0x5500 && result.substring(0, 2).toInt(16) != 0x0055) {
                    mHandler.removeCallbacks(checkOTAStateRunnable)
                } else {
                    if (!checkBMSOTAWindowHint.isShowing && !shengjitag) {
                        checkBMSOTAWindowHint.show()
                        shengjitag = true
                    }
                }
                if(isBinFileUp){
                    mHandler.removeCallbacks(checkOTAStateRunnable)
                    mHandler.removeCallbacks(runnableSendUpgradeOver)
                    analysisBinFile()
                }
            }

        } else if (id.equals("0F01", true)) {
            //升级请求的处理
            Log.e("LiveDataActivity", "升级请求的处理，0x0F01,回复：$result")
            mHandler.removeCallbacks(runnableSendUpgradeOver)
            // A first byte of 0xAA accepts the request, and sending starts from packet 0. Any
            // other reply carries its error code in the second byte.
            if (result.substring(0, 2).toInt(16) == 0xAA) {
                if (!loadingDialog.isShowing) {
                    loadingDialog.showAndMsg("0%")
                }
                sendOTAFileByBin(0)

            } else {
                val iErrorCode = Integer.parseInt(result.substring(2, 4), 16)
                updateResult(false, getFaileInfoByCode(iErrorCode))
            }
        } else if (id.equals("0F02", true)) {
            //升级文件传输的处理
            Log.e("LiveDataActivity", "升级文件传输的处理，0x0F02,回复：$result")
            chonglianhouchaxun = false
            // Any first byte other than 0x55 advances to the next packet. Its index is
            // packet*0x100 in hex, so packet 3 gives "0300".
            if(result.substring(0,2).toInt(16) != 0x0055){
                binFileSendNumber++
                var blScale =
                    ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)
                val strPartIndex = "%04X".format(binFileSendNumber * 0x100)
                blScale?.startSendData(
                    CreateCtrDataHelper.getBinOTAData(
                        "0F02", "0083",
                        strPartIndex + bytesToHexString(
                            fileList[binFileSendNumber]
                        ) + getCRC(
                            bytesToHexString(fileList[binFileSendNumber])
                        )
                    )
                )
            }else{
                val iErrorCode = Integer.parseInt(result.substring(2, 4), 16)
                updateResult(false, getFaileInfoByCode(iErrorCode))
            }
        } else if (id.equals("0F03", true)) {
            //升级完成的处理
            mHandler.removeCallbacks(runnableSendUpgradeOver)
            Log.e("LiveDataActivity", "升级完成的处理，0x0F03,回复：$result")
            if (result.substring(0, 2).toInt(16) == 0xAA) {
                // The persisted "isbleotaing" flag is cleared only on a successful finish.
                // Failures leave it as it was.
                DemoApplication.getInstance().saveValueBySharedPreferences("isbleotaing","no")
                MainControlActivity.getInstance().setOTAing(false)
                chonglianhouchaxun = false
                updateResult(true, "升级成功！")

            } else {
                val iErrorCode = Integer.parseInt(result.substring(2, 4), 16)
                updateResult(false, getFaileInfoByCode(iErrorCode))

            }

        } else if (id.equals("0F04", true)) {
            Log.e(
                "LiveDataActivity", "升级文件传输过程中需要重发的的处理,0x0F04，回复：重发第" + Integer.parseInt(result, 16) + "包，位置：" + Integer.parseInt(
                    result,
                    16
                ) * 256 + "，Hex:" + result
            )
            // The reply is the packet number to resend from. Sending restarts there, with the log
            // showing offset number*256.
            val sendPackageNo = Integer.parseInt(result, 16)
            sendOTAFileByBin(sendPackageNo)
        }

    }

    private var sendOTABinTime: Timer? = null
    private var sendOTABinTime2: Timer? = null

    @SuppressLint("NewApi")
    private fun analysisBinFile() {


        var fileByte = FileUtil.readFileStream(File(cacheDir.path + "/" + firmwareInfoResult.data!!.originFileName))
        var bArea = false
        var tempPN = ByteArray(4)
        if (fileByte.size > 45080) {

            var templgDate = ByteArray(8)
            System.arraycopy(fileByte, 45072, templgDate, 0, 8)
            val strLgDate = bytesToHexString(templgDate)
            // The 8 bytes at this offset must match the marker for the file to count as valid. The
            // 4 bytes 16 bytes earlier are sent as the MCU version.
            if (strLgDate.equals("415050494E544547", true)) {
                bArea = true
                System.arraycopy(fileByte, 45056, tempPN, 0, 4)
            } else {
                bArea = false
            }
        } else if (fileByte.size > 49176) {

            var templgDate = ByteArray(8)
            System.arraycopy(fileByte, 49168, templgDate, 0, 8)
            val strLgDate = bytesToHexString(templgDate)
            if (strLgDate.equals("415050494E544547", true)) {
                bArea = true
                System.arraycopy(fileByte, 49152, tempPN, 0, 4)
            } else {
                bArea = false
            }
        } else {
            var templgDate = ByteArray(8)
            System.arraycopy(fileByte, 16400, templgDate, 0, 8)
            val strLgDate = bytesToHexString(templgDate)
            if (strLgDate.equals("415050494E544547", true)) {
                bArea = true
                System.arraycopy(fileByte, 16384, tempPN, 0, 4)
            } else {
                bArea = false
            }
        }
        // An invalid file ends here with a toast, and nothing is sent to the device.
        if (!bArea) {
            showToast(getString(R.string.shengji_wenjian_bu_hefa))
            return
        }
        readySendFileList(fileByte)

        val killFFFeature = NetworkUtils.SumCheck(fileByte, 4)
        val strSumCheck = bytesToHexString(killFFFeature)
        val strPN = bytesToHexString(tempPN)

        Log.e("LiveDataActivity", "analysisBinFile: 文件名：" + firmwareInfoResult.data!!.originFileName + "," + "校验和：" + strSumCheck + ",MCU升级版本：" + strPN)
        // The request payload is the sum-check hex followed by the 4 version bytes in hex.
        strSendData = CreateCtrDataHelper.getBinOTAData("0F01", "0004", strSumCheck + strPN)
        strUpdateResult = "升级请求:"
        Log.e("LiveDataActivity", "发送升级请求，数据：$strSendData")
        informUpgradeOver()

    }

    @SuppressLint("NewApi")
    private val fileList = ArrayList<ByteArray>()

    @SuppressLint("NewApi")
    private fun readySendFileList(fileByte: ByteArray) {
        //拆包，每个包最后进行校验，计算校验和需要每个包
        fileList.clear()
        val fileSize = firmwareInfoResult.data!!.fileSize
        // The packet count comes from the server-reported fileSize, not from fileByte.size. For
        // example, 1000 bytes give 3 full packets plus a 232-byte one padded with 24 zeros, 4 in
        // total.
        var packCount = fileSize / 256
        val iLastPackSize = fileSize % 256
        if (iLastPackSize > 0) {
            packCount++
        }
        for (i in 0 until packCount) {
            val packageContent = ByteArray(256)
            if (i == (packCount - 1) && iLastPackSize > 0) {
                System.arraycopy(fileByte, 256 * i, packageContent, 0, iLastPackSize)
                for (empIdx in iLastPackSize until 256) {
                    packageContent[empIdx] = hexStringToBytes("00")[0]
                }
            } else {
                System.arraycopy(fileByte, 256 * i, packageContent, 0, 256)
            }

            fileList.add(packageContent)
        }

        Log.e("LiveDataActivity", "analysisBinFile: 文件名：" + firmwareInfoResult.data!!.originFileName + "," + "大小：" + fileSize + ","
                + "共：" + fileList.size + "包," + "最后一包数据为：" + bytesToHexString(fileList[fileList.size - 1]))


    }

    @SuppressLint("NewApi")
    private fun sendOTAFileByBin(iStartCount: Int) {
        // Both timers are cancelled first, so at most one send timer runs. A negative start index
        // only stops sending.
        if (sendOTABinTime != null) {
            sendOTABinTime!!.cancel()
            sendOTABinTime = null
        }
        if (sendOTABinTime2 != null) {
            sendOTABinTime2!!.cancel()
            sendOTABinTime2 = null
        }

        if (iStartCount >= 0) {
            binFileSendNumber = iStartCount
            sendOTABinTime = Timer()
            sendOTABinTime?.schedule(object : TimerTask() {
                override fun run() {
                    // Sending stops as soon as this activity is no longer on top.
                    if (AppActivityManager.instance!!.isTopActivity(this@LiveDataActivity)) {
                        if (binFileSendNumber < fileList.size) {
                            var blScale = ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)
                            if (blScale != null) {
                                // When the device is disconnected, the tick is skipped without
                                // advancing binFileSendNumber, so the same packet is retried on
                                // the next 450 ms tick.
                                if (blScale.isConnected) {
                                    var strIndexo = "%04X".format(binFileSendNumber)
                                    if (binFileSendNumber == fileList.size - 1) {
                                        // Only the last packet has its two index bytes swapped.
                                        // For example, packet 0x0123 is sent as "2301".
                                        strIndexo = strIndexo.substring(2, 4) + strIndexo.substring(0, 2)
                                    }
                                    blScale!!.startSendData(
                                        CreateCtrDataHelper.getBinOTAData(
                                            "0F02", "0083",
                                            strIndexo + bytesToHexString(
                                                fileList.get(binFileSendNumber)
                                            ) + getCRC(
                                                bytesToHexString(
                                                    fileList.get(
                                                        binFileSendNumber
                                                    )
                                                )
                                            )
                                        )
                                    )
                                    binFileSendNumber++
                                }

                            }
                        } else {
                            // After the last packet, the resend loop starts and this timer cancels
                            // itself. The current task still finishes.
                            informUpgradeOver()
                            sendOTAFileByBin(-1)
                        }

                    } else {
                        sendOTAFileByBin(-1)
                    }

                }
            }, 450, 450)
        }

    }

    private val runnableSendUpgradeOver = object : Runnable {
        override fun run() {
            // Each run resends strSendData, then reschedules itself 4000 ms later. The 61st run
            // gives up with a timeout, so there are 60 sends over about 240 s.
            iSendUpgradeOverCount++
            if (iSendUpgradeOverCount > 60) {
                iSendUpgradeOverCount = 0
                mHandler.removeCallbacks(this)
                updateResult(false, "升级超时！")
                return
            }
            if (!ConnectTypeActivity.getInstance().nowSelectDevice.address.isNullOrEmpty()
                && ConnectTypeActivity.getInstance().bleCombination.containsKey(ConnectTypeActivity.getInstance().nowSelectDevice.address)) {
                val blScale = ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                if (blScale != null) {
                    if (blScale.isConnected) {
                        Log.e("LiveDataActivity", "binOTA升级发送${strUpdateResult}指令,strSendData=$strSendData")
                        blScale.startSendData(strSendData)
                    }
                }
            }
            mHandler.postDelayed(this, 4000)
        }
    }

    /**
     * This can be called from the Timer thread. Handler.post hands the first send to the handler
     * at once, with the counter reset.
     */
    internal fun informUpgradeOver() {
        sendOTAFileByBin(-1)
        mHandler.removeCallbacks(runnableSendUpgradeOver)
        iSendUpgradeOverCount = 0
        mHandler.post(runnableSendUpgradeOver)
    }

    private fun updateResult(isOK: Boolean, strMsg: String) {
        // Callers include BLE replies and the Timer thread, so UI work is moved to the main
        // thread.
        runOnUiThread(object : Runnable {

            override fun run() {
                mHandler.removeCallbacks(runnableSendUpgradeOver)
                sendOTAFileByBin(-1)
                // While chonglianhouchaxun is set, the dialog stays open and no toast is shown.
                // The main control send timer is restarted either way.
                if (!chonglianhouchaxun) {
                    loadingDialog!!.dismiss()
                    showToast(strMsg)
                }
                MainControlActivity.getInstance().startSendTimer(true)

            }

        })
    }

    private fun getFaileInfoByCode(iCode: Int): String {
        // Codes outside 1..0x0A come back as their decimal number.
        var strCode = iCode.toString()
        when (iCode) {
            1 -> strCode = "帧数错误"
            2 -> strCode = "校验错误"
            3 -> strCode = "flash擦除失败"
            4 -> strCode = "数据错误"
            5 -> strCode = "flash program失败"
            6 -> strCode = "校验和"
            7 -> strCode = "mcu版本型号"
            8 -> strCode = "地址越界"
            9 -> strCode = "数据长度"
            0x0A -> strCode = "升级顺序"
            else -> {
            }
        }
        return strCode
    }






}
