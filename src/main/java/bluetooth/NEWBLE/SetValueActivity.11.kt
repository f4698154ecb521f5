package bluetooth.NEWBLE

import android.view.View
import bluetooth.view.AddMenuWindowDialog
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import java.util.Locale
import kotlin.math.roundToInt

// This file shows part of the SetValueActivity class: the handler that builds and sends
// the value payload for the device select menu. The other members of the class are
// declared in other parts of the file. Members used here but declared elsewhere:
//   var sendLocation: Int
//   var sendValue: Int
class SetValueActivity : alterio.BaseActivity() {

    //设置电池类型 发送数据
    fun deviceSelectMenu(view: View) {
        // List order matters: the removeAt indices below assume index 1 is san_yuan_li and index 2
        // is tai_suanli.
        val itemLis = ArrayList<String>()
        itemLis.add(getString(R.string.linsuan_tieli))
        itemLis.add(getString(R.string.san_yuan_li))
        itemLis.add(getString(R.string.tai_suanli))

        // Byte 49 of the run data for the selected device limits which types are offered; the !!
        // throws if deviceStateMap has no entry for that address.
        val dataSet = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49].toInt()
        if(dataSet>20){
            // The two conditions can never both hold, so at most one item is removed and the index
            // shift from this removal never affects removeAt(2). Above 20 the menu shows
            // linsuan_tieli and tai_suanli.
            itemLis.removeAt(1)
        }
        if(dataSet<6){
            // Below 6 the menu shows linsuan_tieli and san_yuan_li; from 6 to 20 all three stay.
            itemLis.removeAt(2)
        }
        val menuWindowParam = AddMenuWindowDialog(mContext, R.style.dialog_style, itemLis, getString(R.string.dianchi_leixing))
        menuWindowParam.setListener(object : AddMenuWindowDialog.PeriodListener{
            override fun refreshListener(number: Int, strItem: String) {
                // Items are matched by text, not by number, because a removal shifts positions and
                // number no longer maps to a fixed type.
                if(strItem == getString(R.string.linsuan_tieli)){
                    //磷酸铁锂电池
                    val dataSet = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49].toInt()
                    // Type code written first in the block; it must match the sendValue set below
                    // (0, 1, 2).
                    val reg10 = "0000"
                    // Slot 10 of the set data is echoed back so this register keeps its last read
                    // value in the block write.
                    val reg11 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])
                    val reg12 = String.format(Locale.ENGLISH,"%04X",3550)
                    val reg13 = String.format(Locale.ENGLISH,"%04X",3600)
                    val reg14 = String.format(Locale.ENGLISH,"%04X",2650)
                    val reg15 = String.format(Locale.ENGLISH,"%04X",2600)
                    // Scaled registers are the fixed values above divided by 100 times byte 49.
                    // With byte 49 = 16: 3.55*16*10 = 568, written as "0238". Above 0xFFFF %04X
                    // prints five digits and shifts every later register.
                    val reg16 = String.format(Locale.ENGLISH,"%04X",(3.55*dataSet*10).roundToInt())
                    // With 16: 576, written as "0240".
                    val reg17 = String.format(Locale.ENGLISH,"%04X",(3.6*dataSet*10).roundToInt())
                    // With 16: 424, written as "01A8".
                    val reg18 = String.format(Locale.ENGLISH,"%04X",(2.65*dataSet*10).roundToInt())
                    // With 16: 416, written as "01A0".
                    val reg19 = String.format(Locale.ENGLISH,"%04X",(2.6*dataSet*10).roundToInt())

                    // Slots 19 to 34 are copied unchanged, so only reg10, reg12 to reg19 and
                    // reg116 carry new values.
                    val reg20 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val reg21 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val reg22 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val reg23 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val reg24 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val reg25 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val reg26 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val reg27 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val reg28 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val reg29 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val reg110 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val reg111 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val reg112 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val reg113 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val reg114 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val reg115 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    // Fixed 3000 ("0BB8") in all three branches; it is not taken from the read
                    // data.
                    val reg116 = String.format(Locale.ENGLISH,"%04X",3000)
                    // Concatenation order is register order. reg10 to reg29 plus reg110 to reg116
                    // make 27 registers of 4 hex digits (108 characters) starting at 137; adding
                    // or dropping a register means changing the 27 too.
                    val sendStr = CreateCtrDataHelper.getWriteDataByLocNumber(137,reg10+reg11+reg12+reg13+
                            reg14+reg15+reg16+reg17+reg18+reg19+reg20+reg21+reg22+reg23+
                            reg24+reg25+reg26+reg27+reg28+reg29+reg110+reg111+reg112+
                            reg113+reg114+reg115+reg116,27)
                    // When bleCombination has no entry for the address, ?. skips the send.
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(sendStr)

                    // Records the start register and the type code just written, matching reg10.
                    sendLocation = 137
                    sendValue = 0
                }else if(strItem == getString(R.string.san_yuan_li))
                {
                    //3元里
                    val dataSet = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49].toInt()
                    // Type code 1; sendValue below must stay 1.
                    val reg10 = "0001"
                    val reg11 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])
                    val reg12 = String.format(Locale.ENGLISH,"%04X",4100)
                    val reg13 = String.format(Locale.ENGLISH,"%04X",4200)
                    val reg14 = String.format(Locale.ENGLISH,"%04X",2850)
                    val reg15 = String.format(Locale.ENGLISH,"%04X",2820)
                    // With byte 49 = 16: 4.1*16*10 = 656, written as "0290".
                    val reg16 = String.format(Locale.ENGLISH,"%04X",(4.1*dataSet*10).roundToInt())
                    // With 16: 672, written as "02A0".
                    val reg17 = String.format(Locale.ENGLISH,"%04X",(4.2*dataSet*10).roundToInt())
                    // With 16: 456, written as "01C8".
                    val reg18 = String.format(Locale.ENGLISH,"%04X",(2.85*dataSet*10).roundToInt())
                    // With 16: 451.2 rounds to 451, written as "01C3".
                    val reg19 = String.format(Locale.ENGLISH,"%04X",(2.82*dataSet*10).roundToInt())

                    val reg20 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val reg21 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val reg22 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val reg23 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val reg24 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val reg25 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val reg26 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val reg27 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val reg28 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val reg29 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val reg110 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val reg111 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val reg112 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val reg113 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val reg114 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val reg115 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    val reg116 = String.format(Locale.ENGLISH,"%04X",3000)
                    // Same 27-register layout and start register as the first branch; only reg10
                    // and reg12 to reg19 differ.
                    val sendStr = CreateCtrDataHelper.getWriteDataByLocNumber(137,reg10+reg11+reg12+reg13+
                            reg14+reg15+reg16+reg17+reg18+reg19+reg20+reg21+reg22+reg23+
                            reg24+reg25+reg26+reg27+reg28+reg29+reg110+reg111+reg112+
                            reg113+reg114+reg115+reg116,27)
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(sendStr)

                    sendLocation = 137
                    sendValue = 1

                }else if(strItem == getString(R.string.tai_suanli))
                {
                    //胎酸锂
                    val dataSet = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49].toInt()
                    // Type code 2; sendValue below must stay 2.
                    val reg10 = "0002"
                    val reg11 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])
                    val reg12 = String.format(Locale.ENGLISH,"%04X",2650)
                    val reg13 = String.format(Locale.ENGLISH,"%04X",2700)
                    val reg14 = String.format(Locale.ENGLISH,"%04X",1850)
                    val reg15 = String.format(Locale.ENGLISH,"%04X",1800)
                    // With byte 49 = 24: 2.65*24*10 = 636, written as "027C".
                    val reg16 = String.format(Locale.ENGLISH,"%04X",(2.65*dataSet*10).roundToInt())
                    // With 24: 648, written as "0288".
                    val reg17 = String.format(Locale.ENGLISH,"%04X",(2.7*dataSet*10).roundToInt())
                    // With 24: 444, written as "01BC".
                    val reg18 = String.format(Locale.ENGLISH,"%04X",(1.85*dataSet*10).roundToInt())
                    // With 24: 432, written as "01B0".
                    val reg19 = String.format(Locale.ENGLISH,"%04X",(1.8*dataSet*10).roundToInt())

                    val reg20 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val reg21 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val reg22 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val reg23 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val reg24 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val reg25 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val reg26 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val reg27 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val reg28 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val reg29 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val reg110 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val reg111 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val reg112 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val reg113 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val reg114 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val reg115 = String.format(Locale.ENGLISH,"%04X",DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    val reg116 = String.format(Locale.ENGLISH,"%04X",3000)
                    // Same 27-register layout and start register as the other branches.
                    val sendStr = CreateCtrDataHelper.getWriteDataByLocNumber(137,reg10+reg11+reg12+reg13+
                            reg14+reg15+reg16+reg17+reg18+reg19+reg20+reg21+reg22+reg23+
                            reg24+reg25+reg26+reg27+reg28+reg29+reg110+reg111+reg112+
                            reg113+reg114+reg115+reg116,27)
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(sendStr)

                    sendLocation = 137
                    sendValue = 2
                }
            }

        })
        menuWindowParam.show()
    }

}
