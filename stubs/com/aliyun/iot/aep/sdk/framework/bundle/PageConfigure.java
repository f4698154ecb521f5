// Stand-in for the Aliyun app framework's page configuration (com.aliyun.iot.aep.sdk.framework):
// the native pages a bundle declares, each a navigation code and the intent that opens it.
package com.aliyun.iot.aep.sdk.framework.bundle;

import java.util.List;

public class PageConfigure {
    public List<NavigationConfigure> navigationConfigures;

    public static class NavigationConfigure {
        public String navigationCode;
        public String navigationIntentUrl;
        public String navigationIntentAction;
        public String navigationIntentCategory;
    }
}
