// Stand-in for the Aliyun scan component's plugin type (com.aliyun.iot.aep.component.scan): one
// handler of scanned QR text.
package com.aliyun.iot.aep.component.scan;

import android.content.Context;

public interface IScanPlugin {
    /** Returns true when this plugin took the scanned text. */
    boolean onScanResult(Context context, String text);
}
