// Stand-in for the Aliyun app framework's Application base class (com.aliyun.iot.aep.sdk.framework).
package com.aliyun.iot.aep.sdk.framework;

import android.app.Application;

public class AApplication extends Application {
}
