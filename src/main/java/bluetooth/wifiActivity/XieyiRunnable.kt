/*
 * Marks the password checked on any WIFIMainControlActivity instance, then opens setDataWindow for
 * strSendData with three concatenated string resources as the prompt.
 */
package bluetooth.wifiActivity

import com.aliyun.iot.demo.R

internal class XieyiRunnable(private val outer: XieyiClickListener) : Runnable {
    override fun run() {
        WIFIMainControlActivity.getInstance()?.isCheckedPwd = true
        outer.activity.setDataWindow(
                outer.strSendData,
                outer.activity.getString(R.string.shifou_shezhi_xieyi) + outer.activity.getString(R.string.tishi) + outer.activity.getString(R.string.xuanpei_gongneng),
                true)
    }
}
