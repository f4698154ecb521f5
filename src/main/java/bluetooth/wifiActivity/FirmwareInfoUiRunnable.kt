/*
 * Holds one firmware lookup result; run passes the version string, the prepared text and the whole
 * data object to the activity's sureUpgradeByNow.
 */
package bluetooth.wifiActivity

import alterio.data.ResultFirmwareInfo

/**
 * On the UI thread: offers the firmware found by FirmwareInfoCallback (version, then the composed
 * version/size/changes text) and, on confirmation, requests the cloud upgrade.
 */
internal class FirmwareInfoUiRunnable(
    private val callback: FirmwareInfoCallback,
    private val strInfo: String,
    private val info: ResultFirmwareInfo
) : Runnable {
    override fun run() {
        callback.activity.sureUpgradeByNow(info.data.versions, strInfo, info.data)
    }
}
