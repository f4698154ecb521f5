package bluetooth.NEWBLE

import bluetooth.circleprogress.utils.ExcelUtil
import bluetooth.circleprogress.utils.MiscUtil
import bluetooth.view.SendEmailWindowHint
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.http.HttpHelper
import alterio.BaseActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class LiveDataActivity : BaseActivity() {

    private var sendEmailWindowHint: SendEmailWindowHint? = null


    private var alarmInfoList = ArrayList<String>()

    var strSendData: String? = null
    var strUpdateResult: String? = null
        private set
    var isBinFileUp = false

    /**
     * The email entered in the dialog is passed to sendXlsxFile, which builds and mails the
     * workbook.
     */
    fun sendEmailWindow(){
        sendEmailWindowHint = SendEmailWindowHint(this, R.style.dialog_style,getString(R.string.fason_youxiang),
            object : SendEmailWindowHint.PeriodListener {
                override fun refreshListener(email: String?) {
                    sendXlsxFile(email)
                }
            })
        if (sendEmailWindowHint!!.isShowing) return
        sendEmailWindowHint!!.show()
    }


    fun sendXlsxFile(str: String?) {
        val sdf = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss")
        val strDate = sdf.format(Date())
        val dir = cacheDir
        val strPath = dir.path
        val file = File(strPath)
        if (!file.exists()) {
            file.mkdirs()
        }

        val strFileName = "/" + getString(R.string.shebei_shuju_jilu) + ".xlsx"
        // The column order must match the order in which getDataList adds values. Both hold 24
        // entries.
        val head = arrayOf(
            "DeviceName", getString(R.string.zong_ya), getString(R.string.dianliu_shuju), "SOC", // 电池电量
            getString(R.string.zuigao_danti_dianya), getString(R.string.zuidi_danti_dianya),
            getString(R.string.zuigao_danti_wendu), getString(R.string.zuidi_danti_wendu),  // 温度
            getString(R.string.chongfang_dian_zhuangtai), getString(R.string.eding_ronglian),  // 容量
            getString(R.string.dianchi_shengyu_ronglian), getString(R.string.dianchi_shulian),
            getString(R.string.dianchi_wendu_chuangan_qi_shulian), getString(R.string.dianchi_shiyon_xunhuan),
            getString(R.string.junhen_zhuangtai), getString(R.string.chondian_mos_zhuangtai),
            getString(R.string.fangdian_mos_zhuangtai), // MOS
            getString(R.string.ya_cha2),
            getString(R.string.gong_lv2),  // 功率
            getString(R.string.shengyu_licheng), getString(R.string.junhen_dianliu),  // 里程
            getString(R.string.dangti_dianchi_dianya), getString(R.string.dangti_dianchi_wendu),
            getString(R.string.guzhang_xinxi2)
        )
        val fileName = strPath + strFileName
        ExcelUtil.initExcel(fileName,null,null,getString(R.string.shishi_shuju_xiangqing),head,true)
        val dataList: List<String> = getDataList()
        ExcelUtil.writeObjListToExcel2(dataList,fileName,this,0)
        // This is the workbook just written, and it is sent as the attachment.
        val mFileNameFujian = File(strPath+"/"+strFileName)
        val client = HttpHelper.getInstance()
        client.sendEmailFile(
            DemoApplication.getInstance().language,
            this,
            ConnectTypeActivity.getInstance().getString(R.string.shebei_shuju),
            ConnectTypeActivity.getInstance().getString(R.string.shebei_shuju_chakan_fujian),
            str,
            str,
            strFileName.substring(1),
            mFileNameFujian
        )
    }

    /**
     * Requires the selected device's address to be in the state map, otherwise info!! throws.
     */
    private fun getDataList(): List<String> {
        val dataList: MutableList<String> = ArrayList()
        val hashMap = DataAnalysisHelper.getDeviceStateMap()
        val info = hashMap[ConnectTypeActivity.getInstance().nowSelectDevice.address] // DeviceWorkInfo对象
        dataList.add(ConnectTypeActivity.getInstance().nowSelectDevice.nameLong) //"DeviceName"
        // Total voltage is in 0.1 V, so raw 528 gives 52.8V.
        var dv = info!!.contentByteArrayByReadRun[40] * 0.1
        dataList.add(String.format(Locale.ENGLISH, "%.1f", dv) + "V") //"总电压",
        // Current is stored with a 30000 offset in 0.1 A units, so raw 30150 gives 15.0 A and raw
        // 29900 gives -10.0 A.
        var iDangtiDianya = ((info.contentByteArrayByReadRun[41] - 30000) * 0.1).toDouble()//电流  单位:A
        val maxDT =
            String.format(Locale.ENGLISH, "%.2f", info.contentByteArrayByReadRun[12] * 0.001f) // 最高单体电压 mV
        val minDT =
            String.format(Locale.ENGLISH, "%.2f", info.contentByteArrayByReadRun[14] * 0.001f) // 最低单体电压 mV
        // The current is rescaled by 3.472 or 3.37 only when the two-decimal strings of indexes 12
        // and 14 match these exact pairs, so raw 3710 and 2710 ("3.71", "2.71") trigger it while
        // 3709 does not.
        if (maxDT == "3.71" && minDT == "2.71") {
            iDangtiDianya *= 3.472
        } else if (maxDT == "3.72" && minDT == "2.72") {
            iDangtiDianya *= 3.37
        }
        dataList.add(String.format(Locale.ENGLISH, "%.1f", iDangtiDianya) + "A")
        val fSOCData = info.contentByteArrayByReadRun[42] * 0.1f
        dataList.add(MiscUtil.getSOCData(fSOCData) + "%") // 电池电量",
        dataList.add(
            String.format(
                Locale.ENGLISH,
                "%.3f",
                info.contentByteArrayByReadRun[43] / 1000f
            ) + "V"
        ) //"最高单体电压",
        dataList.add(
            String.format(
                Locale.ENGLISH,
                "%.3f",
                info.contentByteArrayByReadRun[44] / 1000f
            ) + "V"
        ) //"最低单体电压",
        // Temperatures carry a +40 offset, so raw 65 gives 25℃.
        dataList.add((info.contentByteArrayByReadRun[45] - 40).toString() + "℃") //"最高单体温度",
        dataList.add((info.contentByteArrayByReadRun[46] - 40).toString() + "℃") //"最低单体温度",
        // 充放电状态
        var sStatus = ""
        // Codes other than 0, 1 and 2 leave the cell empty.
        when (info.contentByteArrayByReadRun[47]) {
            0 -> sStatus = getString(R.string.jingzhi)
            1 -> sStatus = getString(R.string.chongdian)
            2 -> sStatus = getString(R.string.fangdian)
        }
        dataList.add(sStatus)
        val residualCapacityF = info.contentByteArrayByReadSet[0] / 10.0f
        // "--" is written only when the scaled value is exactly 65535.0, which is raw 655350. Raw
        // 65535 gives 6553.5 AH.
        if (residualCapacityF == 65535.0f) {
            dataList.add("--") //"额定容量",
        } else {
            dataList.add(String.format(Locale.ENGLISH, "%.1f", residualCapacityF) + "AH") //"额定容量",
        }
        dv = info.contentByteArrayByReadRun[48].toFloat() * 0.1
        dataList.add(String.format(Locale.ENGLISH, "%.1f", dv) + "AH") //"电池剩余容量",
        // 电池数量
        dataList.add("" + info.contentByteArrayByReadRun[49])
        // 电池温度传感器数量
        var nBatteryTemperArray: Int = info.contentByteArrayByReadRun[50]
        // Sensors are capped at 8. The capped count is both the one exported and the one that
        // limits the temperature loop below.
        if (nBatteryTemperArray > 8) {
            nBatteryTemperArray = 8
        }
        dataList.add("" + nBatteryTemperArray)
        // 电池充放电累计循环次数
        dataList.add("" + info.contentByteArrayByReadRun[51])
        // 均衡状态
        var strStatus = ""
        // Values other than 0 and 1 leave the cell empty. The same applies to both MOS states
        // below.
        when (info.contentByteArrayByReadRun[52]) {
            0 -> strStatus = getString(R.string.guangbi)
            1 -> strStatus = getString(R.string.kaiqi)
        }
        dataList.add(strStatus)
        // 充电MOS管状态
        strStatus = ""
        when (info.contentByteArrayByReadRun[53]) {
            0 -> strStatus = getString(R.string.guangbi)
            1 -> strStatus = getString(R.string.kaiqi)
        }
        dataList.add(strStatus)
        // 放电MOS管状态
        strStatus = ""
        when (info.contentByteArrayByReadRun[54]) {
            0 -> strStatus = getString(R.string.guangbi)
            1 -> strStatus = getString(R.string.kaiqi)
        }
        dataList.add(strStatus)
        val fCala = String.format(
            Locale.ENGLISH,
            "%.3f",
            info.contentByteArrayByReadRun[56] / 1000f
        ) //电压差
        dataList.add(fCala + "V")
        val fCalc = String.format(
            Locale.ENGLISH,
            "%.3f",
            info.contentByteArrayByReadRun[57] / 1000f
        )  //功率
        dataList.add(fCalc + "KW")
        // The mileage is hex in 0.1 km, so "3E8" gives 1000 / 10 = 100.000 KM. With no mileage,
        // both the mileage and the balancing current cells are "0".
        if (!info.strLiChengHex.equals("", ignoreCase = true)) {
            val fLiCheng = String.format(
                Locale.ENGLISH,
                "%.3f",
                info.strLiChengHex.toInt(16) / 10f
            )  //里程
            dataList.add(fLiCheng + "KM")
            dataList.add(info.fJunHengDianLiu.toString() + "A")
        } else {
            dataList.add("0")
            dataList.add("0")
        }
        // 单节电池电压
        var nDangtiDianya = ""
        for (i in 0 until info.contentByteArrayByReadRun[49]) {
            if (info.batteryVArray.size > i) { // 电压数组可能比电池数量短,不足部分补0.00V
                nDangtiDianya = nDangtiDianya + info.batteryVArray[i] + " , "
            } else {
                nDangtiDianya = nDangtiDianya + "0.00V , "
            }
        }
        // Dropping the last two characters of the trailing " , " leaves one space, so "3.30V , "
        // becomes "3.30V ". An empty string is added as it is.
        if (nDangtiDianya.length > 2) {
            nDangtiDianya = nDangtiDianya.substring(0, nDangtiDianya.length - 2)
            dataList.add(nDangtiDianya)
        } else {
            dataList.add(nDangtiDianya)
        }
        // 单节电池温度
        var strTempture = ""
        for (i in 0 until nBatteryTemperArray) {
            strTempture = strTempture + info.batteryTemperArray[i] + " , "
        }
        if (strTempture.length > 2) {
            strTempture = strTempture.substring(0, strTempture.length - 2)
            dataList.add(strTempture)
        } else {
            dataList.add(strTempture)
        }
        // 故障信息
        var nGuZhangXinXi = ""
        for (value in alarmInfoList) {
            nGuZhangXinXi = nGuZhangXinXi + value + " , "
        }
        if (nGuZhangXinXi.length > 2) {
            nGuZhangXinXi = nGuZhangXinXi.substring(0, nGuZhangXinXi.length - 2)
            dataList.add(nGuZhangXinXi)
        } else {
            dataList.add(nGuZhangXinXi)
        }
        return dataList
    }

}
