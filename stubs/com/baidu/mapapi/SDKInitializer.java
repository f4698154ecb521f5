// Stand-in for the Baidu map SDK initializer (com.baidu.mapapi). This app shows no map; the calls
// only have to be accepted.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void setAgreePrivacy(Context context, boolean agree) {
    }

    /**
     * Empty here, while the Baidu SDK sets itself up in this call.
     */
    public static void initialize(Context context) {
    }

    public static void setCoordType(CoordType type) {
    }
}
