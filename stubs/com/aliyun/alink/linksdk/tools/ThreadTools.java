// Stand-in for the Aliyun Link SDK thread helpers (com.aliyun.alink.linksdk.tools).
package com.aliyun.alink.linksdk.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class ThreadTools {
    /** Runs at once on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The name of the process with this pid, or null when it is not found. */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid) return info.processName;
            }
        }
        // Our own process, when not listed, runs under the app's declared process name.
        return pid == android.os.Process.myPid() ? context.getApplicationInfo().processName : null;
    }
}
