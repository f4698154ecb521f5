/*
 * Holds one progress string and, when run, passes it to showAndMsg on the owner activity's
 * loadingDialog.
 */
package bluetooth.NEWBLE

/**
 * Shows the .bin upgrade progress text (e.g. "25.00%") in LiveDataActivity's waiting dialog.
 */
class SendOtaFileByBinUiTask(private val owner: SendOtaFileByBinTask, private val strProgress: String) : Runnable {
    override fun run() {
        owner.activity.loadingDialog.showAndMsg(strProgress)
    }
}
