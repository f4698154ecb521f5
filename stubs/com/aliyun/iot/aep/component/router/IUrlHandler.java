// Stand-in for the Aliyun router's page handler (com.aliyun.iot.aep.component.router).
package com.aliyun.iot.aep.component.router;

import android.content.Context;
import android.os.Bundle;

public interface IUrlHandler {
    void onUrlHandle(Context context, String url, Bundle bundle, boolean startForResult, int requestCode);
}
