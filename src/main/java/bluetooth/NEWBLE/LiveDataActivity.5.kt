package bluetooth.NEWBLE

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.DianchileixingEvent
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import alterio.BaseActivity
import alterio.myView.ChangedianchiTypeDailog
import kotlin.math.roundToInt

/**
 * Screen for live device data; the part here lets the user pick a battery type and writes a
 * 26-word parameter block for the selected device.
 */
class LiveDataActivity : BaseActivity() {

    /**
     * liveDataActivity is lateinit, so reading instance before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var liveDataActivity: LiveDataActivity

        val instance: LiveDataActivity
            get() = liveDataActivity
    }

    /**
     * Reset to false each time the battery-type dialog is shown.
     */
    private var typetag: Boolean = false
    /**
     * Replaced with a new dialog on every showchangdianchitype call.
     */
    lateinit var changedianchiTypeDailog: ChangedianchiTypeDailog

    /**
     * Builds and shows the battery-type dialog for the selected device. The device-state entry is
     * looked up by address with !!, so a missing entry throws NullPointerException here and again
     * on confirm.
     */
    private fun showchangdianchitype() {
        var type = ""
        // Entry 9 of the set-read data picks the type. Values other than 0, 1 or 2 match no case,
        // so type keeps its initial value and the dialog still opens.
        val integer = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[9]

        when (integer) {
            0 -> type = resources.getString(R.string.linsuan_tieli)
            1 -> type = resources.getString(R.string.san_yuan_li)
            2 -> type = resources.getString(R.string.tai_suanli)
            else -> {
            }
        }

        changedianchiTypeDailog = ChangedianchiTypeDailog(this, type, object : ChangedianchiTypeDailog.PeriodListener {
            override fun refreshListener(strState: String) {
                // The branch follows type as fixed when the dialog was built. The device values
                // below are read again at confirm time, so they reflect the latest read rather
                // than the moment the dialog opened.
                if (type == resources.getString(R.string.linsuan_tieli)) {
                    // Unlike the other two branches, this one has no range check on the count
                    // before writing.
                    val nowdata = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49]//目前电池数量
                    // Every field is four upper-case hex digits, zero padded, one per 16-bit word.
                    // A value above 0xFFFF would print five digits and shift every later field.
                    val s1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])

                    // Fixed values: 3550 → "0DDE", 3600 → "0E10", 2650 → "0A5A", 2600 → "0A28".
                    val dianchiE = String.format(Locale.ENGLISH, "%04X", 3550)
                    val dianchiCl = String.format(Locale.ENGLISH, "%04X", 3600)
                    val dianchip = String.format(Locale.ENGLISH, "%04X", 2650)
                    val dianchik = String.format(Locale.ENGLISH, "%04X", 2600)
                    // Scaled by the count from run-data entry 49. With 16, 3.55 * 16 * 10 = 568 →
                    // "0238"; roundToInt absorbs floating error such as 567.9999.
                    val dianchil = String.format(Locale.ENGLISH, "%04X", (3.55 * nowdata * 10).roundToInt())
                    val dianchim = String.format(Locale.ENGLISH, "%04X", (3.6 * nowdata * 10).roundToInt())
                    val dianchiz = String.format(Locale.ENGLISH, "%04X", (2.65 * nowdata * 10).roundToInt())
                    val dianchia = String.format(Locale.ENGLISH, "%04X", (2.6 * nowdata * 10).roundToInt())

                    // Entries 19..34 are copied back unchanged. As fields 10..25 they land at
                    // 147..162, the same offset of 128 as entry 10 at 138, so only 139..146 and
                    // 163 get new values.
                    val dianchir = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val dianchiy = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val dianchie = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val dianchiu = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val dianchiw = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val dianchio = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val dianchip0 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val dianchip1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val dianchip2 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val dianchip3 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val dianchip4 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val dianchip5 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val dianchip6 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val dianchip7 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val dianchip8 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val dianchip9 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    // Last of the 26 fields, at 138 + 25 = 163: 3000 → "0BB8".
                    val dianchiq = String.format(Locale.ENGLISH, "%04X", 3000)

                    //从第 138 号地址起写入 26 组参数
                    CreateCtrDataHelper.getWriteDataByLocNumber(138, s1 + dianchiE + dianchiCl + dianchip + dianchik + dianchil + dianchim + dianchiz + dianchia +
                            dianchir + dianchiy + dianchie + dianchiu + dianchiw + dianchio
                            + dianchip0 + dianchip1 + dianchip2 + dianchip3 + dianchip4 + dianchip5 + dianchip6 + dianchip7 + dianchip8 + dianchip9
                            + dianchiq, 26)
                } else if (type == resources.getString(R.string.san_yuan_li)) {
                    val nowdata = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49]//目前电池数量
                    // Counts above 20 return without writing and without feedback. At 20 the
                    // largest scaled field is 4.2 * 20 * 10 = 840 → "0348".
                    if (nowdata > 20)
                        return
                    // Built with StringBuilder, but the field order and the count of 26 must match
                    // the first branch exactly.
                    val sb = StringBuilder()
                    val s1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])
                    // Fixed values: 4100 → "1004", 4200 → "1068", 2850 → "0B22", 2820 → "0B04".
                    val dianchiE = String.format(Locale.ENGLISH, "%04X", 4100)
                    val dianchiCl = String.format(Locale.ENGLISH, "%04X", 4200)
                    val dianchip = String.format(Locale.ENGLISH, "%04X", 2850)
                    val dianchik = String.format(Locale.ENGLISH, "%04X", 2820)
                    val dianchil = String.format(Locale.ENGLISH, "%04X", (4.1 * nowdata * 10).roundToInt())
                    val dianchim = String.format(Locale.ENGLISH, "%04X", (4.2 * nowdata * 10).roundToInt())
                    val dianchiz = String.format(Locale.ENGLISH, "%04X", (2.85 * nowdata * 10).roundToInt())
                    val dianchia = String.format(Locale.ENGLISH, "%04X", (2.82 * nowdata * 10).roundToInt())

                    val dianchir = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val dianchiy = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val dianchie = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val dianchiu = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val dianchiw = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val dianchio = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val dianchip0 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val dianchip1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val dianchip2 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val dianchip3 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val dianchip4 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val dianchip5 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val dianchip6 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val dianchip7 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val dianchip8 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val dianchip9 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    val dianchiq = String.format(Locale.ENGLISH, "%04X", 3000)
                    sb.append(s1).append(dianchiE).append(dianchiCl).append(dianchip).append(dianchik).append(dianchil)
                            .append(dianchim).append(dianchiz).append(dianchia).append(dianchir).append(dianchiy)
                            .append(dianchie).append(dianchiu).append(dianchiw).append(dianchio).append(dianchip0).append(dianchip1)
                            .append(dianchip2).append(dianchip3).append(dianchip4).append(dianchip5).append(dianchip6).append(dianchip7)
                            .append(dianchip8).append(dianchip9).append(dianchiq)
                    // Same start address and field count as the other branches.
                    CreateCtrDataHelper.getWriteDataByLocNumber(138, sb.toString(), 26)
                } else if (type == resources.getString(R.string.tai_suanli)) {
                    val nowdata = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun[49]//目前电池数量
                    // Counts below 6 return without writing. At 6 the smallest scaled field is 1.8
                    // * 6 * 10 = 108 → "006C".
                    if (nowdata < 6)
                        return
                    val sb = StringBuilder()
                    val s1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[10])

                    // Fixed values: 2650 → "0A5A", 2700 → "0A8C", 1850 → "073A", 1800 → "0708".
                    val dianchiE = String.format(Locale.ENGLISH, "%04X", 2650)
                    val dianchiCl = String.format(Locale.ENGLISH, "%04X", 2700)
                    val dianchip = String.format(Locale.ENGLISH, "%04X", 1850)
                    val dianchik = String.format(Locale.ENGLISH, "%04X", 1800)
                    val dianchil = String.format(Locale.ENGLISH, "%04X", (2.65 * nowdata * 10).roundToInt())
                    val dianchim = String.format(Locale.ENGLISH, "%04X", (2.7 * nowdata * 10).roundToInt())
                    val dianchiz = String.format(Locale.ENGLISH, "%04X", (1.85 * nowdata * 10).roundToInt())
                    val dianchia = String.format(Locale.ENGLISH, "%04X", (1.8 * nowdata * 10).roundToInt())

                    val dianchir = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[19])
                    val dianchiy = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[20])
                    val dianchie = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[21])
                    val dianchiu = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[22])
                    val dianchiw = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[23])
                    val dianchio = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[24])
                    val dianchip0 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[25])
                    val dianchip1 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[26])
                    val dianchip2 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[27])
                    val dianchip3 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[28])
                    val dianchip4 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[29])
                    val dianchip5 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[30])
                    val dianchip6 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[31])
                    val dianchip7 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[32])
                    val dianchip8 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[33])
                    val dianchip9 = String.format(Locale.ENGLISH, "%04X", DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet[34])
                    val dianchiq = String.format(Locale.ENGLISH, "%04X", 3000)
                    sb.append(s1).append(dianchiE).append(dianchiCl).append(dianchip).append(dianchik).append(dianchil)
                            .append(dianchim).append(dianchiz).append(dianchia).append(dianchir).append(dianchiy)
                            .append(dianchie).append(dianchiu).append(dianchiw).append(dianchio).append(dianchip0).append(dianchip1)
                            .append(dianchip2).append(dianchip3).append(dianchip4).append(dianchip5).append(dianchip6).append(dianchip7)
                            .append(dianchip8).append(dianchip9).append(dianchiq)
                    CreateCtrDataHelper.getWriteDataByLocNumber(138, sb.toString(), 26)
                }
            }

            // Backing out writes nothing to the device; it only posts a DianchileixingEvent to the
            // default EventBus.
            override fun backListener() {
                EventBus.getDefault().post(DianchileixingEvent(""))

            }
        })
        // The !! throws if the dialog has no window. The transparent background leaves only the
        // dialog's own layout visible.
        val window = changedianchiTypeDailog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        changedianchiTypeDailog.show()
        // These run right after show(), before the user chooses, so the preference is saved even
        // if the dialog is dismissed with back.
        typetag = false
        // The key is the device address plus "//type", so each device keeps its own entry. The
        // value stored by this call is always the literal "type".
        DemoApplication.getInstance().saveValueBySharedPreferences(ConnectTypeActivity.getInstance().nowSelectDevice.address + "//type", "type")
    }

}
