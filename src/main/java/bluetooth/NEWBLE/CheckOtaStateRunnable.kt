/*
 * Runs one step of the OTA probe by creating a new CheckOtaStateTask around this runnable. The
 * task reaches the activity through it and can post this same object again.
 */
package bluetooth.NEWBLE

/**
 * LiveDataActivity's checkOTAStateRunnable: each run is one step of the OTA state probe
 * (CheckOtaStateTask), which posts this runnable again until run data or a 0F05 reply removes it.
 */
class CheckOtaStateRunnable(val activity: LiveDataActivity) : Runnable {
    override fun run() {
        CheckOtaStateTask(this).run()
    }
}
