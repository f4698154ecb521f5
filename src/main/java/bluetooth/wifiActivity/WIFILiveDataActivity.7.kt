package bluetooth.wifiActivity

import bluetooth.circleprogress.utils.ExcelUtil
import bluetooth.circleprogress.utils.MiscUtil
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.http.HttpHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import alterio.BaseActivity
import alterio.HomeFragment
import alterio.myView.ChangedianchiTypeDailog

/**
 * Exports the selected device's live data as a one-row xlsx sheet in the cache directory and
 * emails it as an attachment.
 */
class WIFILiveDataActivity  : BaseActivity(){



     lateinit var changedianchiTypeDailog: ChangedianchiTypeDailog
    private val alarmInfoList = ArrayList<String>()




    //发送xlsx文件
    fun sendXlsxFile(mail:String){


        val formatter = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss")
        val tiemStr: String = formatter.format(Date(System.currentTimeMillis()))
        val dir = cacheDir.path
        val fileDir = File(dir)
        if (!fileDir.exists()) fileDir.mkdirs()

        // The leading "/" lets the name be appended to the directory path, and it is stripped
        // again for the attachment name below.
        val testxlsxName =  "/"+getString(R.string.shebei_shuju_jilu)+".xlsx"
        val firstRow = arrayOf<String>("DeviceName",getString(R.string.zong_ya),
            getString(R.string.dianliu_shuju), "SOC", getString(R.string.zuigao_danti_dianya), getString(R.string.zuidi_danti_dianya),
            getString(R.string.zuigao_danti_wendu),getString(R.string.zuidi_danti_wendu)  ,getString(R.string.chongfang_dian_zhuangtai),getString(R.string.eding_ronglian),getString(R.string.dianchi_shengyu_ronglian)
            ,getString(R.string.dianchi_shulian),getString(R.string.dianchi_wendu_chuangan_qi_shulian),getString(R.string.dianchi_shiyon_xunhuan),getString(R.string.junhen_zhuangtai),
            getString(R.string.chondian_mos_zhuangtai),getString(R.string.fangdian_mos_zhuangtai),getString(R.string.ya_cha2),getString(R.string.gong_lv2),getString(R.string.shengyu_licheng),getString(R.string.junhen_dianliu),
            getString(R.string.dangti_dianchi_dianya),getString(R.string.dangti_dianchi_wendu), getString(R.string.guzhang_xinxi2)

        )

        ExcelUtil.initExcel(dir+testxlsxName, null, null,getString(R.string.shishi_shuju_xiangqing), firstRow, true)

        val smsList= getDataList()

        ExcelUtil.writeObjListToExcel2(smsList, dir+testxlsxName, this, 0)
        val xlsxFile = File(dir+"/"+testxlsxName)

        // The recipient address is passed twice, in two separate arguments.
        HttpHelper.getInstance().sendEmailFile(
            DemoApplication.getInstance().language, this@WIFILiveDataActivity,
            DemoApplication.getInstance().getString(R.string.shebei_shuju),
            DemoApplication.getInstance().getString(R.string.shebei_shuju_chakan_fujian),
            mail, mail,testxlsxName.substring(1), xlsxFile

        )

    }

    //表格内容的数据
    private fun getDataList(): List<String> {
        val arrayList = ArrayList<String>()
        // Throws if no device is selected or no state has been parsed for its iotId yet.
        val info =  DataAnalysisHelper.deviceStateMap.get(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId)!!


        var shebeimingcheng=  HomeFragment.getInstance().nowCkDeviceInfoBean!!.nickName
        arrayList.add(shebeimingcheng)

        // 总压
        arrayList.add(
            String.format(
                Locale.ENGLISH,
                "%.1f",
                (((info.contentByteArrayByReadRun[40]?.toDouble()?.times(0.1)))) as Double
            ) + "V"
        )
        // 电流

        var dianliubiaodingabiaozhun= (info.contentByteArrayByReadRun[41]?.minus(30000)?.times(0.1)) as Double
        //根据电池类型（按两个设定电压区分）对电流进行补偿
        val strQiDingYaS= String.format(
            Locale.ENGLISH,
            "%.2f",
            (( info.contentByteArrayByReadRun[12]!!.toFloat() * 1).toFloat() * 0.001f) as Float
        ) as String
        val strGuDingYaS= String.format(
            Locale.ENGLISH,
            "%.2f",
            (( info.contentByteArrayByReadRun[14]!!.toFloat() * 1).toFloat() * 0.001f) as Float
        ) as String
        // The setting voltages are compared after formatting to two decimals, e.g. raw 3710 gives
        // "3.71". Only these two exact pairs scale the current; any other battery type keeps the
        // raw value.
        if (strQiDingYaS=="3.71"&&strGuDingYaS=="2.71")
        {
            dianliubiaodingabiaozhun*=3.472
        }else if (strQiDingYaS=="3.72"&&strGuDingYaS=="2.72"){
            dianliubiaodingabiaozhun*=3.37
        }

        // Current is stored offset by 30000 in 0.1 A steps, e.g. raw 30500 gives 50.0 A before
        // compensation.
        arrayList.add(
            String.format(Locale.ENGLISH, "%.1f", (dianliubiaodingabiaozhun) as Double) + "A"

        )
        // 计算出soc



        arrayList.add(
            MiscUtil.getSOCData((( info.contentByteArrayByReadRun[42]!!.toFloat() * 1).toFloat() * 0.1f) as Float) + "%"
        )
        // 单体最高电压
        arrayList.add(
            String.format(Locale.ENGLISH, "%.3f",((info.contentByteArrayByReadRun[43]?.toInt())?.div(1000.0f)) as Float) + "V"
        )
        // 单体最低电压
        arrayList.add(
            String.format(Locale.ENGLISH, "%.3f", (( info.contentByteArrayByReadRun[44]?.toInt())?.div(1000.0f)) as Float) + "V"
        )

        // 单体最高温度
        arrayList.add(info.contentByteArrayByReadRun[45]!!.toInt().minus(40).toString() + "℃")
        // 单体最低温度
        arrayList.add(info.contentByteArrayByReadRun[46]!!.toInt().minus(40).toString() + "℃")
        // 充放电状态
        var strChongFangDianZhuangTai=""
        // A null or unrecognised state code leaves the cell empty, but one entry is still added so
        // the following columns do not shift.
        val a: Int? =  info.contentByteArrayByReadRun[47] as Int?
        if (a == null) {
        } else {
            when (a) {
                0 -> {
                    strChongFangDianZhuangTai=getString(R.string.jingzhi)
                }
                1 -> {
                    strChongFangDianZhuangTai=getString(R.string.chongdian)
                }
                2 -> {
                    strChongFangDianZhuangTai=getString(R.string.fangdian)
                }
            }
        }
        arrayList.add(strChongFangDianZhuangTai)

        // 标定容量

        if (((  info.contentByteArrayByReadSet[0]as Int )?.toFloat() ?: 0f) /10.0f==65535.0f )
        {
            // A rated capacity equal to 65535 after dividing by 10 is shown as "--" instead of a
            // number.
            arrayList.add("--")
        }else
        {
            arrayList.add(
                String.format(Locale.ENGLISH, "%.1f",(((  info.contentByteArrayByReadSet[0]as Int )?.toFloat() ?: 0f) /10.0f ) as Float) + "AH"
            )
        }


        // 剩余容量


        arrayList.add(
            String.format(Locale.ENGLISH, "%.1f",(((info.contentByteArrayByReadRun[48] as Int)?.toFloat()?.times(0.1)  ) as Double)) + "AH"
        )

        // 电池数量

         arrayList.add("" +  (info.contentByteArrayByReadRun[49] as Int).toString())

        // 温度传感器数量，最多8个
        var shuliang=(info.contentByteArrayByReadRun[50] as Int)
        // Capping at 8 also bounds the temperature loop below, so at most 8 sensor readings are
        // written.
        if (shuliang>8)
        {
            shuliang=8
        }


        arrayList.add("" +shuliang)
        // 循环次数

        arrayList.add(  "" + (info.contentByteArrayByReadRun[51] as Int).toString())


        var strChongDianMOS=""
        when ( info.contentByteArrayByReadRun[52] as Int?) {
            0 -> {
                strChongDianMOS=getString(R.string.guangbi)
            }
            1 -> {
                strChongDianMOS=getString(R.string.kaiqi)
            }

        }
        arrayList.add(strChongDianMOS)
        var fangdianMOS=""
        when ( info.contentByteArrayByReadRun[53] as Int?) {
            0 -> {
                fangdianMOS=getString(R.string.guangbi)
            }
            1 -> {
                fangdianMOS=getString(R.string.kaiqi)
            }

        }
        arrayList.add(fangdianMOS)


        var  strJunHeng=""
        when ( info.contentByteArrayByReadRun[54] as  Int?) {
            0 -> {
                strJunHeng=getString(R.string.guangbi)
            }
            1 -> {
                strJunHeng=getString(R.string.kaiqi)
            }

        }
        arrayList.add( strJunHeng )

        // 压差


        arrayList.add(
            String.format(Locale.ENGLISH, "%.3f", ((  info.contentByteArrayByReadRun[56]as Int?)?.div(1000.0f))as Float) + "V"

        )

        // 功率
        arrayList.add(
            String.format(Locale.ENGLISH, "%.3f", (((  info.contentByteArrayByReadRun[57]as Int?)?.div(1000.0f))as Float)) + "KW"
        )
        // 里程
        if (!info.strLiChengHex.equals("", true))
        {
            // The mileage hex string is in tenths of a km, e.g. "64" gives 100, written as 10.000
            // KM.
            arrayList.add(
                String.format(
                    Locale.ENGLISH,
                    "%.3f",(((info.strLiChengHex.toInt(16)?.div(10.0f))as Float))
                   ) + "KM"
            )

            arrayList.add("" +info.fJunHengDianLiu.toString()+"A")
        }else
        {
            // Both the mileage and the balance-current columns get "0" here, so the row keeps its
            // length when no mileage is known.
            arrayList.add("0")
            arrayList.add("0")
        }

        // 几串数据


        var strBatteryV=""
        var i = 0
        // One entry is written per cell in the reported cell count. Cells with no voltage reading
        // are padded with "0.00V".
        while (i < (info.contentByteArrayByReadRun[49]as Int?)!!) {
            if (info.getBatteryVArray().size > i) {
                strBatteryV += info.getBatteryVArray().get(i).toString() + " , "
            } else {
                strBatteryV += "0.00" + "V , " // 如果没有第i条数据，就添加0
            }

            i++
        }
        if (strBatteryV.length > 2) {

            // Dropping the last two characters removes the trailing " ," of the separator but
            // leaves a trailing space, e.g. "3.30 , " becomes "3.30 ".
            strBatteryV=strBatteryV.substring(0,strBatteryV.length-2 )
            arrayList.add(strBatteryV)

        }else
        {

            // With a cell count of zero, an empty cell keeps the column count matching the header
            // row.
            arrayList.add("")
        }

        var strBatteryTemp=""
        var i2 = 0
        while (i2 < shuliang) {

            strBatteryTemp += info.batteryTemperArray.get(i2).toString() + " , "

            i2++
        }


        if (strBatteryTemp.length > 2) {
            strBatteryTemp=strBatteryTemp.substring(0,strBatteryTemp.length-2 )
            arrayList.add( strBatteryTemp)

        }else
        {
            arrayList.add("")
        }

        // 故障信息2
        var str=""
        val size: Int =alarmInfoList.size
        var i3 = 0
        // Each alarm text is joined with " , ". An empty list yields an empty cell.
        while (i3 < size) {
            str+= alarmInfoList.get(i3).toString()+" , "
            i3++
        }
        if (str.length > 2) {
            str=str.substring(0,str.length-2 )
            arrayList.add(str)

        }else
        {
            arrayList.add("")
        }



        return arrayList
    }



}
