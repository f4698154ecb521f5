// Stand-in for the Aliyun router (com.aliyun.iot.aep.routerexternal): takes the navigation codes
// and native page URLs the app registers; nothing here opens pages by URL, so none are kept.
package com.aliyun.iot.aep.routerexternal;

import com.aliyun.iot.aep.component.router.IUrlHandler;

import java.util.List;

public class RouterExternal {
    private static final RouterExternal INSTANCE = new RouterExternal();

    public static RouterExternal getInstance() {
        return INSTANCE;
    }

    public void registerNativeCodeUrl(String code, String url) {
    }

    public void registerNativePages(List<String> urls, IUrlHandler handler) {
    }
}
