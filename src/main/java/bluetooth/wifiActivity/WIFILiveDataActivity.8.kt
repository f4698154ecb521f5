package bluetooth.wifiActivity

import android.graphics.drawable.ColorDrawable
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.DianchileixingEvent
import java.util.Locale
import kotlin.math.roundToInt
import org.greenrobot.eventbus.EventBus
import alterio.BaseActivity
import alterio.HomeFragment
import alterio.myView.ChangedianchiTypeDailog

/**
 * Every device lookup in this activity is keyed by the iotId of the device currently selected in
 * HomeFragment, so that selection must be set before the dialog is shown.
 */
class WIFILiveDataActivity : BaseActivity() {
    lateinit var changedianchiTypeDailog: ChangedianchiTypeDailog

    companion object {
        /**
         * Reading instance before this field is assigned throws
         * UninitializedPropertyAccessException, because the getter returns the lateinit field
         * directly.
         */
        lateinit var liveDataActivity: WIFILiveDataActivity

        val instance: WIFILiveDataActivity
            get() = liveDataActivity
    }

    /**
     * Opens the battery-type dialog, preselected with the device's current type. On confirmation
     * it writes a full 26-register parameter block starting at location 138. It throws if no
     * device is selected, if the device is missing from deviceStateMap, or if a register value it
     * casts is not an Int.
     */
    private fun showchangdianchitype() {
        // The current battery type is held in set register 9
        val spri = DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]
        // The read cache needs at least ten entries. A null entry passes the nullable cast, but a
        // non-Int value throws ClassCastException.
        val status6 = spri!!.contentByteArrayByReadSet[9] as Int?
        val type = when (status6) {
            0 -> getResources().getString(R.string.linsuan_tieli)
            1 -> getResources().getString(R.string.san_yuan_li)
            2 -> getResources().getString(R.string.tai_suanli)
            else -> ""
        }
        changedianchiTypeDailog = ChangedianchiTypeDailog(
            this,
            type,
            object : ChangedianchiTypeDailog.PeriodListener {
                // Writes the 26-register battery parameter block matching the selected type
                override fun refreshListener(strState: String) {

                    // The branch is chosen by the type read from set register 9 when the dialog
                    // was built; strState is not read anywhere in this method.
                    if (type == getResources().getString(R.string.linsuan_tieli)) {
                        // Run register 49 scales the four compensated values below. The unchecked
                        // cast throws if the entry is null or not an Int. This branch applies the
                        // value with no range check, unlike the other two branches.
                        val compensation =
                            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49] as Int
                        val deviceStateMap =
                            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!

                        // Every field is rendered as exactly four upper-case hex digits, one per
                        // register, so the 26 fields make a 104-character string. A value above
                        // 0xFFFF prints more than four digits, and a negative Int prints as eight
                        // digits of two's complement; either shifts every later register in the
                        // block.
                        val jiaoyanhou = String.format(
                            Locale.ENGLISH,
                            "%04X",
                            deviceStateMap.contentByteArrayByReadSet[10]
                        )
                        // The fixed set points are scaled by 1000 and truncated with toInt. A
                        // product that falls just below a whole number would therefore come out
                        // one lower.
                        val diansuo =
                            String.format(
                                Locale.ENGLISH, "%04X", (3.550 * 1000).toInt()
                            )
                        val diansuobuchang =
                            String.format(
                                Locale.ENGLISH, "%04X", (3.600 * 1000).toInt()
                            )
                        val floatbi =
                            String.format(
                                Locale.ENGLISH, "%04X", (2.650 * 1000).toInt()
                            )
                        val jiesuo =
                            String.format(
                                Locale.ENGLISH, "%04X", (2.600 * 1000).toInt()
                            )
                        // Scaled by compensation and by 10, then rounded, so compensation 16 gives
                        // 3.55 × 16 × 10 = 568, written as 0238. Rounding instead of truncating
                        // keeps a product that lands just under a whole number from losing one.
                        val zhengfaxianseng = String.format(
                            Locale.ENGLISH,
                            "%04X",
                            (3.55 * compensation * 10).roundToInt()
                        )
                        val zhuangfaxianseng = String.format(
                            Locale.ENGLISH,
                            "%04X",
                            (3.6 * compensation * 10).roundToInt()
                        )
                        val zhengfajinsheng =
                            String.format(
                                Locale.ENGLISH, "%04X", (2.65 * compensation * 10).roundToInt()
                            )
                        val fudianjinsheng =
                            String.format(
                                Locale.ENGLISH, "%04X", (compensation * 2.6 * 10).roundToInt()
                            )
                        // Set registers 19 to 34 are copied back unchanged from the read cache.
                        // The block therefore rewrites them with whatever was last read, and a
                        // cache that is out of date writes those old values back.
                        val jieDianya =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[19]
                            )
                        val float1 =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[20]
                            )
                        val mfuss1 =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[21]
                            )
                        val jiaoAnDianya =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[22]
                            )
                        val jiaoAnLeiJi =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[23]
                            )
                        val shanYinLeiji =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[24]
                            )
                        val dianchixinhaocanshu =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[25]
                            )
                        val dianchichushihua =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[26]
                            )
                        val initSOC =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[27]
                            )
                        val shuxingID =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[28]
                            )
                        val bubuChaifenjianyanbi =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[29]
                            )
                        val bubuShutdianchi =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[30]
                            )
                        val bubuShudianchi =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[31]
                            )
                        val bubuShuFushu =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[32]
                            )
                        val bubuyuDianShuo =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[33]
                            )
                        val CurrentError =
                            String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[34]
                            )
                        // The constant 3.000 × 1000 = 3000 is written as 0BB8, and it is the same
                        // in all three branches.
                        val DianchiPowerP =
                            String.format(
                                Locale.ENGLISH, "%04X", (3.000 * 1000).toInt()
                            )
                        // The concatenation order is the register order: slot 0 is set register
                        // 10, slots 1 to 4 the fixed values, slots 5 to 8 the compensated values,
                        // slots 9 to 24 set registers 19 to 34, and slot 25 DianchiPowerP. That
                        // makes 26 fields, matching the count passed below.
                        val data =
                            jiaoyanhou + diansuo + diansuobuchang + floatbi + jiesuo + zhengfaxianseng + zhuangfaxianseng + zhengfajinsheng + fudianjinsheng + jieDianya + float1 + mfuss1 + jiaoAnDianya + jiaoAnLeiJi + shanYinLeiji + dianchixinhaocanshu + dianchichushihua + initSOC + shuxingID + bubuChaifenjianyanbi + bubuShutdianchi + bubuShudianchi + bubuShuFushu + bubuyuDianShuo + CurrentError + DianchiPowerP

                        // Location 138 and count 26 must agree with the number of four-digit
                        // fields in data; adding or dropping a field without changing the count
                        // misaligns the registers that follow it.
                        CreateCtrDataHelper.getWriteDataByLocNumber(
                            138,
                            data,
                            26
                        )
                    } else if (type == getResources().getString(R.string.san_yuan_li)) {
                        val compensation =
                            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49] as Int
                        // Only values of 20 or less produce a write; for anything larger,
                        // confirming the dialog does nothing and reports nothing.
                        if (compensation <= 20) {
                            val deviceStateMap =
                                DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!

                            val jiaoyanhou = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[10]
                            )
                            val diansuo =
                                String.format(
                                    Locale.ENGLISH, "%04X", (4.100 * 1000).toInt()
                                )
                            val diansuobuchang =
                                String.format(
                                    Locale.ENGLISH, "%04X", (4.200 * 1000).toInt()
                                )
                            val floatbi =
                                String.format(
                                    Locale.ENGLISH, "%04X", (2.850 * 1000).toInt()
                                )
                            val jiesuo =
                                String.format(
                                    Locale.ENGLISH, "%04X", (2.820 * 1000).toInt()
                                )
                            // Compensated values for this type, so compensation 12 gives 4.10 × 12
                            // × 10 = 492, written as 01EC.
                            var zhengfaxianseng = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                (4.10 * compensation * 10).roundToInt()
                            )
                            var zhuangfaxianseng = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                (4.20 * compensation * 10).roundToInt()
                            )
                            var zhengfajinsheng =
                                String.format(
                                    Locale.ENGLISH, "%04X", (2.85 * compensation * 10).roundToInt()
                                )
                            var fudianjinsheng =
                                String.format(
                                    Locale.ENGLISH, "%04X", (compensation * 2.820 * 10).roundToInt()
                                )
                            val jieDianya =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[19]
                                )
                            val float1 =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[20]
                                )
                            val mfuss1 =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[21]
                                )
                            val jiaoAnDianya =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[22]
                                )
                            val jiaoAnLeiJi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[23]
                                )
                            val shanYinLeiji =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[24]
                                )
                            val dianchixinhaocanshu =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[25]
                                )
                            val dianchichushihua =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[26]
                                )
                            val initSOC =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[27]
                                )
                            val shuxingID =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[28]
                                )
                            val bubuChaifenjianyanbi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[29]
                                )
                            val bubuShutdianchi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[30]
                                )
                            val bubuShudianchi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[31]
                                )
                            val bubuShuFushu =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[32]
                                )
                            val bubuyuDianShuo =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[33]
                                )
                            val CurrentError =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[34]
                                )
                            val DianchiPowerP =
                                String.format(
                                    Locale.ENGLISH, "%04X", (3.000 * 1000).toInt()
                                )
                            // Appended in the same slot order as the concatenated string in the
                            // first branch, so both forms produce an identical layout.
                            var data = StringBuilder()
                            data.append(jiaoyanhou)
                            data.append(diansuo)
                            data.append(diansuobuchang)
                            data.append(floatbi)
                            data.append(jiesuo)
                            data.append(zhengfaxianseng)
                            data.append(zhuangfaxianseng)
                            data.append(zhengfajinsheng)
                            data.append(fudianjinsheng)
                            data.append(jieDianya)
                            data.append(float1)
                            data.append(mfuss1)
                            data.append(jiaoAnDianya)
                            data.append(jiaoAnLeiJi)
                            data.append(shanYinLeiji)
                            data.append(dianchixinhaocanshu)
                            data.append(dianchichushihua)
                            data.append(initSOC)
                            data.append(shuxingID)
                            data.append(bubuChaifenjianyanbi)
                            data.append(bubuShutdianchi)
                            data.append(bubuShudianchi)
                            data.append(bubuShuFushu)
                            data.append(bubuyuDianShuo)
                            data.append(CurrentError)
                            data.append(DianchiPowerP)
                            CreateCtrDataHelper.getWriteDataByLocNumber(
                                138,
                                data.toString(),
                                26
                            )
                        }
                    } else if (type == getResources().getString(R.string.tai_suanli)) {
                        val compensation =
                            DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.contentByteArrayByReadRun[49] as Int
                        // Only values of 6 or more produce a write; for anything smaller,
                        // confirming the dialog does nothing and reports nothing.
                        if (compensation >= 6) {
                            val deviceStateMap =
                                DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!

                            val jiaoyanhou = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                deviceStateMap.contentByteArrayByReadSet[10]
                            )
                            // In this branch the first four fixed slots hold 2650, 2700, 1850 and
                            // 1800 in that order, which differs from the slot order in the other
                            // two branches. The slot a value lands in decides which register
                            // receives it, so these lines cannot be reordered to match the other
                            // branches.
                            val float =
                                String.format(
                                    Locale.ENGLISH, "%04X", (2.65 * 1000).toInt()
                                )
                            val mfuss =
                                String.format(Locale.ENGLISH, "%04X", (2.700 * 1000).toInt())
                            val diansuo =
                                String.format(
                                    Locale.ENGLISH, "%04X", (1.850 * 1000).toInt()
                                )
                            val diansuobuchang =
                                String.format(
                                    Locale.ENGLISH, "%04X", (1.800 * 1000).toInt()
                                )
                            // Compensated values for this type, so compensation 12 gives 2.65 × 12
                            // × 10 = 318, written as 013E.
                            var zhengfaxianseng = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                (2.65 * compensation * 10).roundToInt()
                            )
                            var zhuangfaxianseng = String.format(
                                Locale.ENGLISH,
                                "%04X",
                                (2.70 * compensation * 10).roundToInt()
                            )
                            var zhengfajinsheng =
                                String.format(
                                    Locale.ENGLISH, "%04X", (1.85 * compensation * 10).roundToInt()
                                )
                            var fudianjinsheng =
                                String.format(
                                    Locale.ENGLISH, "%04X", (compensation * 1.800 * 10).roundToInt()
                                )
                            val jieDianya =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[19]
                                )
                            val float1 =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[20]
                                )
                            val mfuss1 =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[21]
                                )
                            val jiaoAnDianya =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[22]
                                )
                            val jiaoAnLeiJi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[23]
                                )
                            val shanYinLeiji =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[24]
                                )
                            val dianchixinhaocanshu =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[25]
                                )
                            val dianchichushihua =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[26]
                                )
                            val initSOC =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[27]
                                )
                            val shuxingID =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[28]
                                )
                            val bubuChaifenjianyanbi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[29]
                                )
                            val bubuShutdianchi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[30]
                                )
                            val bubuShudianchi =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[31]
                                )
                            val bubuShuFushu =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[32]
                                )
                            val bubuyuDianShuo =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[33]
                                )
                            val CurrentError =
                                String.format(
                                    Locale.ENGLISH,
                                    "%04X",
                                    deviceStateMap.contentByteArrayByReadSet[34]
                                )
                            val DianchiPowerP =
                                String.format(
                                    Locale.ENGLISH, "%04X", (3.000 * 1000).toInt()
                                )
                            var data = StringBuilder()
                            data.append(jiaoyanhou)
                            data.append(float)
                            data.append(mfuss)
                            data.append(diansuo)
                            data.append(diansuobuchang)
                            data.append(zhengfaxianseng)
                            data.append(zhuangfaxianseng)
                            data.append(zhengfajinsheng)
                            data.append(fudianjinsheng)
                            data.append(jieDianya)
                            data.append(float1)
                            data.append(mfuss1)
                            data.append(jiaoAnDianya)
                            data.append(jiaoAnLeiJi)
                            data.append(shanYinLeiji)
                            data.append(dianchixinhaocanshu)
                            data.append(dianchichushihua)
                            data.append(initSOC)
                            data.append(shuxingID)
                            data.append(bubuChaifenjianyanbi)
                            data.append(bubuShutdianchi)
                            data.append(bubuShudianchi)
                            data.append(bubuShuFushu)
                            data.append(bubuyuDianShuo)
                            data.append(CurrentError)
                            data.append(DianchiPowerP)
                            CreateCtrDataHelper.getWriteDataByLocNumber(
                                138,
                                data.toString(),
                                26
                            )
                        }
                    }
                }

                // Posts an event carrying an empty string when the dialog is backed out of, so
                // subscribers receive no type name.
                override fun backListener() {
                    EventBus.getDefault().post(DianchileixingEvent(""))
                }
            })
        // A colour of 0 is fully transparent, so only the dialog's own layout is drawn and the
        // default window background is not.
        changedianchiTypeDailog.getWindow()!!.setBackgroundDrawable(ColorDrawable(0))
        changedianchiTypeDailog.show()
        // This runs right after show(), before any choice is made. It stores the literal "type"
        // under iotId + "//type" whether or not a write follows.
        DemoApplication.getInstance().saveValueBySharedPreferences(
            HomeFragment.instance.nowCkDeviceInfoBean!!.iotId + "//type",
            "type"
        )

    }

}
