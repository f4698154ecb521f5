package bluetooth.NEWBLE

import android.view.View
import android.widget.TextView
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import alterio.BaseActivity

// The page refresh routines read the selected device's values and write them into the page 3 and page 4 text views.
class SetValueActivity : BaseActivity() {
    internal lateinit var view3: View
    private lateinit var view4: View
    internal lateinit var view5: View

    /**
     * Offset of the first slot in the read-set array. Each field is read at its absolute position
     * minus this value, so position 130 with an offset of 100 reads slot 30.
     */
    private val iStartLication: Int

    /**
     * Fills page 3 from positions 130 to 136, one per view, as plain numbers. Every read goes
     * through !!, so if the selected device has no map entry or no read-set content, this throws
     * rather than leaving the text as it was.
     */
    fun updatePage3ByData() {
        view3.findViewById<TextView>(R.id.tvCaiDanV3).run {
            // times(1) leaves the value unchanged.
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![130 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiDan1V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![131 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiDan2V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![132 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiDan3V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![133 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiWen1V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![134 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiWen2V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![135 - iStartLication]!!.toInt().times(1)
                    .toString()
        }

        view3.findViewById<TextView>(R.id.tvCaiWen3V3).run {
            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![136 - iStartLication]!!.toInt().times(1)
                    .toString()
        }
    }

    /**
     * Page 4 temperatures are stored with a +40 offset, so a raw 65 is shown as "25℃".
     */
    fun updatePage4ByData() {
        view4.findViewById<TextView>(R.id.tvChongGaoV4).run {

            // The four limits sit at positions 152, 154, 156 and 158, in every second slot.
            text =
                (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![152 - iStartLication]!!.toInt() - 40).toString() + "℃"
        }

        view4.findViewById<TextView>(R.id.tvChongDiV4).run {
            text =
                (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![154 - iStartLication]!!.toInt() - 40).toString() + "℃"
        }

        view4.findViewById<TextView>(R.id.tvFangGaoV4).run {
            text =
                (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![156 - iStartLication]!!.toInt() - 40).toString() + "℃"
        }

        view4.findViewById<TextView>(R.id.tvFangDiV4).run {
            text =
                (DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![158 - iStartLication]!!.toInt() - 40).toString() + "℃"
        }

        // 65535 marks a value the device does not report
        if (DataAnalysisHelper
                .getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                ?.getContentByteArrayByReadSet()!![162 - iStartLication] == 65535
        ) {
            view4.findViewById<TextView>(R.id.tvWenChaV4).run {
                text = "--"
            }

        } else {
            // Unlike the other temperatures, this value is shown raw, with no 40 subtracted.
            view4.findViewById<TextView>(R.id.tvWenChaV4).run {
                text =
                    DataAnalysisHelper
                        .getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                        ?.getContentByteArrayByReadSet()!![162 - iStartLication].toString()+"℃"
            }
        }

          // The 65535 check runs on the raw value, before the 40 is subtracted.
          if (DataAnalysisHelper
                  .getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                  ?.getContentByteArrayByReadSet()!![168 - iStartLication] == 65535
          ) {
              view4.findViewById<TextView>(R.id.tvGongWenV4).run {
                  text = "--"
              }
          }else {
              view4.findViewById<TextView>(R.id.tvGongWenV4).run {
                  text =
                      (DataAnalysisHelper
                          .getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                          ?.getContentByteArrayByReadSet()!![168 - iStartLication]!!.toInt() - 40).toString() + "℃"
              }

          }
        // Reads position 134, the same slot that tvCaiWen1V3 shows on page 3.
        view4.findViewById<TextView>(R.id.tvWenDuCaiJiV4).run {

            text =
                DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]
                    ?.getContentByteArrayByReadSet()!![(134 - iStartLication)].toString()

        }

    }


}
