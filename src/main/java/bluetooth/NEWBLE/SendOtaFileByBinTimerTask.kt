/*
 * Runs on the Timer thread and looks up the selected pack's regulate at run time. owner is not
 * read. Nothing is sent without a regulate, and a frame shorter than 270 characters makes
 * substring throw.
 */
package bluetooth.NEWBLE

import java.util.TimerTask

/**
 * Second half of a .bin upgrade packet: SendOtaFileByBinTask sends the first 270 characters of
 * the frame, this sends the rest to the selected pack 175 ms later.
 */
class SendOtaFileByBinTimerTask(private val owner: SendOtaFileByBinTask, private val sendStr: String) : TimerTask() {
    override fun run() {
        val sendData = ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]
        sendData?.startSendData(sendStr.substring(270))
    }
}
