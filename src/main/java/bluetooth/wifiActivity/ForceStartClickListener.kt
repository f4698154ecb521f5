/*
 * Handles the force-start tap. The value is fixed, so there is no tag to flip or restore. With the
 * password already accepted, it builds the 0xd7 write data and asks for confirmation through
 * setDataWindow. Otherwise it gives a CheckPwdDialog the selected device's control password and a
 * ForceStartPwdListener, which does the same after acceptance.
 */
package bluetooth.wifiActivity

import android.view.View

import bluetooth.view.CheckPwdDialog

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper

import alterio.HomeFragment

internal class ForceStartClickListener(val activity: WIFISetValueActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The value is always 0. Unlike the heating toggle, nothing is read from the device state.
        val iNowValue = 0

        // Once the password has been accepted, taps skip the dialog. A null getInstance() makes
        // the !! throw.
        if (WIFIMainControlActivity.getInstance()?.isCheckedPwd!!) {
            // The write data is built on each tap and only on this path; the password path builds
            // its own after acceptance.
            val writeList =
                    CreateCtrDataHelper.getWriteDataByLocNumber(0xd7, iNowValue)
            activity.setDataWindow(
                    writeList,
                    activity.getString(R.string.shifou_yao_kongzhi_qiangqi) + "\n" +
                            activity.getString(R.string.tishi) +
                            activity.getString(R.string.xuanpei_gongneng),
                    true)
        } else {
            val dialog = CheckPwdDialog(activity!!.mContext, R.style.dialog_style)
            val strInputPwd =
                    DataAnalysisHelper.deviceStateMap[HomeFragment.instance.nowCkDeviceInfoBean!!.iotId]!!.strControlPwd
            // The device's stored control password is handed to the dialog before it is shown.
            dialog.setOldPwd(strInputPwd)
            // Only the value is captured; the write data and prompt are rebuilt in the callback.
            dialog.setOnClickListener(ForceStartPwdListener(this, iNowValue))
            dialog.show()
        }


    }
}
