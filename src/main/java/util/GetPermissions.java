/*
 * Holds a context and a permission list from construction and answers one question on demand:
 * checkPermissions walks the list and stops at the first permission that is not granted.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Checks whether a set of runtime permissions is granted.
 */
public class GetPermissions {
    private final Context context;
    private final String[] permissions;

    public GetPermissions(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    /** True when every permission is granted. */
    public boolean checkPermissions() {
        // An empty array yields true, since the loop finds nothing missing.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
