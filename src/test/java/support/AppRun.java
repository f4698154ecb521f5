/*
 * Drives activities as Android would, under Robolectric. launch resolves the launcher activity;
 * start and next build screens, record them in a static list and run the main looper, as click
 * does. stopPolling must end each test that opened a control screen. show, onScreen and screenshot
 * lay the window out at a fixed 480x800 pixels.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Runs the app as Android would under Robolectric: the launcher intent, started screens, the main looper. */
public final class AppRun {
    /**
     * Static, so it outlives a test unless stopPolling empties it.
     */
    private static final List<Activity> started = new java.util.ArrayList<>();

    private AppRun() {
    }

    /** Starts the activity that the manifest's launcher intent names. */
    public static Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers the launcher intent; if none does, get(0) throws.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        return start(Class.forName(name).asSubclass(Activity.class), main.setClassName(main.getPackage(), name));
    }

    /** Creates, starts and resumes an activity for the intent, then lets the main looper settle. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        started.add(activity);
        // Runs the work the lifecycle posted to the main looper before the caller looks at the
        // screen.
        idle();
        return activity;
    }

    /** Opens the screen that from asked for last, as Android would. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // Robolectric hands out each started intent once, so asking again for the same start finds
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no screen was started from " + from.getClass().getSimpleName());
        }
        // The intent must name a component; its class name picks the activity class.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * Stops the control screens' polling timers: they run on their own threads, which would go on
     * sending into the next test; what they had under way is answered before the test ends.
     */
    public static void stopPolling() {
        // At most five rounds. Each round turns the timers off, waits, runs the looper, and goes
        // on only while some screen has a read timer again.
        for (int round = 0; round < 5; round++) {
            boolean polling = false;
            for (Activity a : started) {
                if (a instanceof bluetooth.NEWBLE.MainControlActivity) {
                    ((bluetooth.NEWBLE.MainControlActivity) a).startSendTimer(false);
                } else if (a instanceof bluetooth.wifiActivity.WIFIMainControlActivity) {
                    ((bluetooth.wifiActivity.WIFIMainControlActivity) a).startSendTimer(false);
                }
            }
            try {
                Thread.sleep(50); // a send already under way on a timer thread still posts its write
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle(); // its answer is handled in this test, not in the next one; it may start polling again
            for (Activity a : started) {
                polling |= a instanceof bluetooth.NEWBLE.MainControlActivity
                        && ((bluetooth.NEWBLE.MainControlActivity) a).getTimerReadData() != null;
                polling |= a instanceof bluetooth.wifiActivity.WIFIMainControlActivity
                        && ((bluetooth.wifiActivity.WIFIMainControlActivity) a).getTimerReadData() != null;
            }
            if (!polling) break;
        }
        // Emptied so the next test stops only its own screens.
        started.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        // For an id that is not in the window, findViewById gives null and the click throws; idle
        // lets the click's posted work finish.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Lays the activity's window out and draws it once on a phone-sized (480x800) screen. */
    public static Bitmap show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Both specs are EXACTLY, so the root is 480x800 pixels whatever its layout asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether the view can be seen whole on the activity's phone-sized screen (a test's qualifiers w480dp-h800dp). */
    public static boolean onScreen(Activity activity, View view) {
        show(activity);
        android.graphics.Rect seen = new android.graphics.Rect();
        // A view is whole when its visible rect matches its size and lies inside the screen: a
        // 100-pixel view with 20 pixels cut off shows 80 and fails.
        return view.getGlobalVisibleRect(seen) && seen.width() == view.getWidth() && seen.height() == view.getHeight()
                && new android.graphics.Rect(0, 0, 480, 800).contains(seen);
    }

    /** Draws the activity's window into target/NAME.png and returns the file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        Bitmap bitmap = show(activity);
        // The path is relative to the working directory; the target folder must already exist, and
        // a file of the same name is overwritten.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
