/*
 * Starts the launcher activity once and saves its first screen as target/start.png, then prints
 * the activity class and the file path; NATIVE graphics draws real pixels.
 */
package support;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start command (README): starts the app through its launcher intent and draws the first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity screen = AppRun.launch();
        File png = AppRun.screenshot(screen, "start");
        System.out.println("Started " + screen.getClass().getName() + "; screen drawn to " + png.getAbsolutePath());
    }
}
