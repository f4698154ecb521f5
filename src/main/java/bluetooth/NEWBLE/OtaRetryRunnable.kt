/*
 * Each run wraps this instance in a new OtaRetryRunTask and runs it immediately.
 */
package bluetooth.NEWBLE

/**
 * LiveDataActivity's OTARetryRunnable: each run sends the frame of the current OTA step again
 * (OtaRetryRunTask), which posts this runnable again until the retries run out.
 */
class OtaRetryRunnable(val activity: LiveDataActivity) : Runnable {
    override fun run() {
        OtaRetryRunTask(this).run()
    }
}
