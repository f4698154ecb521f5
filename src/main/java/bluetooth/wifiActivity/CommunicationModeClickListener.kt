/*
 * Reads the communication mode and protocol type chosen in two spinners and encodes each as a
 * four-digit hex word. It joins them into a write frame. If the main control activity reports the
 * password as already checked, it opens the confirm window with a warning and sets the activity's
 * protocol flag. Otherwise it opens a password dialog, and that dialog's listener receives the
 * same frame.
 */
package bluetooth.wifiActivity

import android.view.View
import bluetooth.view.CheckPwdDialog
import bluetooth.view.CustomSpinner
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import java.util.Locale
import alterio.HomeFragment

internal class CommunicationModeClickListener(val activity: WIFISetValueActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val CommunicationModeID = activity.view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).selectedItemId.toInt()
        // The selected item id becomes uppercase zero-padded hex, so id 3 gives "0003" and id 10
        // gives "000A".
        val strCommunicationMode = String.format(Locale.ENGLISH, "%04X", CommunicationModeID)
        val ProtocolTypeID = activity.view5.findViewById<CustomSpinner>(R.id.spiProtocolType).selectedItemId.toInt()
        val strProtocolType = String.format(Locale.ENGLISH, "%04X", ProtocolTypeID)
        // Both values are written together, two registers starting at location 209
        val data = CreateCtrDataHelper.getWriteDataByLocNumber(209, strCommunicationMode + strProtocolType, 2)
        // The `!!` throws if the main control instance or its flag is null.
        val shouldContinue = WIFIMainControlActivity.getInstance()?.isCheckedPwd!!
        if (shouldContinue) {
            activity.setDataWindow(data, activity.getString(R.string.shifou_shezhi_xieyi) + activity.getString(R.string.tishi)
                    + activity.getString(R.string.xuanpei_gongneng), true)
            activity.isSetProtocolTypeCommunicationMode = true
        } else {
            val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
            // The current device's iotId picks the stored state, and the dialog checks input
            // against its control password.
            val deviceWorkInfo = DataAnalysisHelper.getDeviceStateMap()[HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId]
            dialog.setOldPwd(deviceWorkInfo!!.strControlPwd)
            dialog.setOnClickListener(CommunicationModeCheckPwdListener(this, data))
            dialog.show()
        }
    }

}
