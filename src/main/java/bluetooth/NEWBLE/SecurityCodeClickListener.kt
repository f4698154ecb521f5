/*
 * A Kotlin object, so every view shares one stateless instance. Each tap goes to
 * LiveDataActivity's current instance.
 */
package bluetooth.NEWBLE

import android.view.View

/**
 * 获取安全码点击监听
 */
internal object SecurityCodeClickListener : View.OnClickListener {
    /**
     * Requests the security code with true; no password check precedes it.
     */
    override fun onClick(v: View) {
        LiveDataActivity.getInstance().getSecurityCode(true)
    }
}
