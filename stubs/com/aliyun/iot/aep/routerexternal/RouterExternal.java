// Stand-in for the Aliyun router (com.aliyun.iot.aep.routerexternal): keeps the navigation codes
// and native page URLs registered by the app and opens a URL through its handler.
package com.aliyun.iot.aep.routerexternal;

import android.content.Context;
import android.os.Bundle;

import com.aliyun.iot.aep.component.router.IUrlHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouterExternal {
    private static final RouterExternal INSTANCE = new RouterExternal();
    private final Map<String, String> codeUrls = new HashMap<>();
    private final Map<String, IUrlHandler> pages = new HashMap<>();

    public static RouterExternal getInstance() {
        return INSTANCE;
    }

    public synchronized void registerNativeCodeUrl(String code, String url) {
        codeUrls.put(code, url);
    }

    public synchronized void registerNativePages(List<String> urls, IUrlHandler handler) {
        for (String url : urls) pages.put(url, handler);
    }

    /** Opens a registered page by URL or navigation code; false when nothing is registered for it. */
    public boolean open(Context context, String urlOrCode, Bundle bundle) {
        IUrlHandler handler;
        String url;
        synchronized (this) {
            url = codeUrls.containsKey(urlOrCode) ? codeUrls.get(urlOrCode) : urlOrCode;
            handler = pages.get(url);
        }
        if (handler == null) return false;
        handler.onUrlHandle(context, url, bundle, false, 0);
        return true;
    }
}
