/*
 * Toggles heating without touching any view or tag. The value comes from the calefaction flag in
 * DataAnalysisHelper's state map, for the device selected in HomeFragment. With the password
 * already accepted, it builds the 0xd8 write data and shows the confirmation through
 * setDataWindow. Otherwise it opens a CheckPwdDialog checked against the same device's control
 * password, with a HeatingSwitch3PwdListener holding this listener and the value.
 */
package bluetooth.wifiActivity

import android.view.View

import bluetooth.view.CheckPwdDialog

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper

import alterio.HomeFragment

/**
 * Toggles heating. The value sent is the opposite of the device's current calefaction flag, so a
 * tap while heating is on sends 0 and a tap while it is off sends 1.
 */
internal class HeatingSwitch3ClickListener(val activity: WIFISetValueActivity) : View.OnClickListener {
    /**
     * The state lookup runs before the password check, so its two !! throw on either path when no
     * device is selected or its entry is missing.
     */
    override fun onClick(v: View?) {
        // Request the opposite of the current heating state
        val iNowValue =
                if (DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.calefaction) 0
                else 1

        // Once the password has been accepted, taps skip the dialog. A null getInstance() makes
        // the !! throw.
        if (WIFIMainControlActivity.getInstance()?.isCheckedPwd!!) {
            val writeList =
                    CreateCtrDataHelper.getWriteDataByLocNumber(0xd8, iNowValue)
            activity.setDataWindow(
                    writeList,
                    activity.getString(R.string.shifou_yao_kongzhi_jiare) + "\n" +
                            activity.getString(R.string.tishi) +
                            activity.getString(R.string.xuanpei_gongneng),
                    true)
        } else {
            val dialog = CheckPwdDialog(activity!!.mContext, R.style.dialog_style)
            val strInputPwd =
                    DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strControlPwd
            dialog.setOldPwd(strInputPwd)
            // The callback sends the value computed above and does not re-read the device state.
            dialog.setOnClickListener(HeatingSwitch3PwdListener(this, iNowValue))
            dialog.show()
        }


    }
}
