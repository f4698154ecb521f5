// Stand-in for the Aliyun app framework's bundle loader (com.aliyun.iot.aep.sdk.framework): reads
// the page configurations from the app's assets file "bundle.json" (a JSON array of PageConfigure
// objects) and hands each to the register callback. No file, no callback.
package com.aliyun.iot.aep.sdk.framework.bundle;

import android.app.Application;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BundleManager {
    public interface IBundleRegister {
        void onBundleRegister(Application application, PageConfigure pageConfigure);
    }

    public static void init(Application application, IBundleRegister register) {
        String text;
        try (InputStream in = application.getAssets().open("bundle.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            text = out.toString("UTF-8");
        } catch (IOException e) {
            return;
        }
        List<PageConfigure> list = JSON.parseArray(text, PageConfigure.class);
        if (list == null) return;
        for (PageConfigure pageConfigure : list) register.onBundleRegister(application, pageConfigure);
    }
}
