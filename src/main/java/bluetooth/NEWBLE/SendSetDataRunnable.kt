/*
 * Sends the frame confirmed in the set-data window. First it records the frame's location and
 * value on SetValueActivity as sendLocation and sendValue. Then it writes the frame to the
 * selected pack. When outTime is set, it shows the wait dialog, arms setOutTimeRunnable for 8 s
 * and calls startSendTimer(false), the counterpart of TimeRunnableRunTask's startSendTimer(true).
 */
package bluetooth.NEWBLE

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.BaseVolume

internal class SendSetDataRunnable(private val listener: SetDataWindowPeriodListener) : Runnable {
    override fun run() {
        // data is a hex frame: characters 0–4 are the command and 4–8 the location, e.g. "0010"
        // gives 16. A "D206" frame carries its value at 8–12, others at 12–20.
        listener.activity.sendLocation = listener.data.substring(4, 8).toInt(16)
        // ignoreCase is true, so a lower-case "d206" head also takes the short branch.
        if (listener.data.substring(0, 4).equals(BaseVolume.CMD_HEAD_WRITE, true)) {
            listener.activity.sendValue = listener.data.substring(8, 12).toInt(16)
        } else {
            // Eight hex digits above 7FFFFFFF do not fit an Int, and toInt(16) throws for them. A
            // frame shorter than 20 characters throws in substring.
            listener.activity.sendValue = listener.data.substring(12, 20).toInt(16)
        }
        // With no regulate for the address nothing is sent, yet the location, value and timeout
        // steps still run.
        ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)?.let { it.startSendData(listener.data) }
        // With outTime set, the loading dialog stays up until the 8000 ms timeout runnable fires.
        if (listener.outTime) {
            listener.activity.loadingDialog.showAndMsg(listener.activity.getString(R.string.qing_shaohou))
            listener.activity.handler.postDelayed(listener.activity.setOutTimeRunnable, 8000)
            MainControlActivity.getInstance().startSendTimer(false)
        }
    }
}
