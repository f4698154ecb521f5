/*
 * Runs on the UI thread after the user confirms a write. It records the register and value being
 * written on WIFISetValueActivity so checkSetTheResult can compare them with the next read-back.
 * It then sends the hex frame to the selected device through the cloud. When the time-out is on,
 * it also shows the waiting dialog, arms the 15 s time-out and pauses WIFIMainControlActivity's
 * polling.
 */
package bluetooth.wifiActivity

import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.BaseVolume.Companion.CMD_HEAD_WRITE
import alterio.HomeFragment

internal class SendSetDataRunnable(private val outer: SetDataWindowPeriodListener) : Runnable {
    override fun run() {
//            读取发送的位置
        outer.activity.sendLocation = outer.data!!.substring(4, 8).toInt(16)
//            读取需要发送的值
        if (outer.data!!.substring(0, 4).equals(CMD_HEAD_WRITE, ignoreCase = true)) {
            // The frame is read as hex text: chars 0–4 are the head and 4–8 the register; for a
            // single write, chars 8–12 are the value. For example, head + "00D8" + "0001" gives
            // register 216 and value 1.
            outer.activity.sendValue = outer.data!!.substring(8, 12).toInt(16)
        } else {
            // For other heads, eight hex digits at 12–20 are read. For 0xD1, checkSetTheResult
            // compares this with (mode shl 16) + protocol, so mode 1 with protocol 3 must arrive
            // as 0x00010003 = 65539.
            outer.activity.sendValue = outer.data!!.substring(12, 20).toInt(16)
        }
        //                设置协议类型和通讯模式
        if (outer.activity.sendLocation == 0xD1) {
            //                    把定时取消
            outer.activity.handler.removeCallbacks(outer.activity.timeRunnable)
            //                    设置协议类型和通讯模式
            outer.activity.isSetProtocolTypeCommunicationMode = true
            // The earlier removeCallbacks leaves only this restart queued. timeRunnable resumes
            // polling 3 s after the send, even though the time-out branch below stops it.
            DemoApplication.getInstance().StartSendDataByIotIdTimeOut(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId, outer.data)
            //                    重新开始计时，3s后读取
            outer.activity.handler.postDelayed(outer.activity.timeRunnable, 3000)
        } else {
            //                发送数据
            DemoApplication.getInstance().StartSendDataByIotIdTimeOut(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId, outer.data)
        }
        //                    是否开启超时
        if (outer.outTime) {
            //                        显示等待框
            outer.activity.loadingDialog.showAndMsg(outer.activity.getString(R.string.qing_shaohou))
            //                        设置超时判断，15s超时
            outer.activity.handler.postDelayed(outer.activity.setOutTimeRunnable, 15000)
            //                主页不需要检测超时的检测
            WIFIMainControlActivity.getInstance().startSendTimer(false)
        }
    }
}
