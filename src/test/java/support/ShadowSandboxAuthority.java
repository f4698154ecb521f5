/*
 * Shadows SdkSandboxActivityAuthority by class name, since it is not in the public SDK, and
 * answers false for every context and intent, so no intent is taken for a sandbox activity.
 */
package support;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's SDK 35 fails in LocalActivityManager.startActivity (the control screens embed their
 * tabs with it) when it asks whether the intent is an SDK-sandbox activity; no intent of this app is.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
