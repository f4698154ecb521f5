/*
 * Stateless static helpers that validate or format text for the screens and query the activity
 * manager; none of them keeps state between calls.
 */
package util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Small helpers shared by the BLE and WiFi screens.
 */
public class Utils {

    /**
     * True for a usable SN code: after trimming, 6 to 24 characters (the pack keeps it in 12
     * registers, 24 bytes), letters, digits, '-' and '_' only. An unset SN (empty, spaces, NULs or
     * 0xFF filler) fails.
     */
    public static boolean SNCodeCheck(String snCode) {
        if (snCode == null) return false;
        // trim removes every char up to and including space at both ends, so edge NUL padding
        // vanishes. The regex must then match the whole remainder, so " AB-123 " passes and "AB
        // 123" fails on its inner space.
        String sn = snCode.trim();
        return sn.matches("[A-Za-z0-9_-]{6,24}");
    }

    /** True when the top activity of this app's task is cls. */
    public static boolean isActivityTop(Class<?> cls, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        // Asks for one task only, the front-most one, and compares class names exactly, so a
        // subclass of cls does not count as on top.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) return false;
        ComponentName top = tasks.get(0).topActivity;
        return top != null && cls.getName().equals(top.getClassName());
    }

    /** Length of text in bytes as sent to the pack (UTF-8), e.g. for the 12/19-byte name limit. */
    public static int stringToByte(String text) {
        // Counts encoded bytes rather than characters, so two Chinese characters count as 6.
        return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
    }

    /** Text shown for a history record's ID ("--" when it has none). */
    public static CharSequence getHistoryID(String historyID) {
        return historyID == null || historyID.trim().isEmpty() ? "--" : historyID.trim();
    }
}
