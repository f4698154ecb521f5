/*
 * Robolectric tests that drive the cloud-mode screens end to end. Each test resets CloudStandIn,
 * starts a ServerStandIn on a fresh temporary folder with one known user, and tears both down
 * afterwards along with channel listeners and AppRun polling. Screens are launched and clicked
 * through AppRun, and network answers are awaited by pumping the main looper until a condition
 * holds. home() is the shared path to a signed-in MainActivity, and forgotScreen() is the shared
 * path to the reset screen with the phone already typed. Assertions read the server's users and
 * smsCodes maps, saved preferences, toasts, dialogs and started intents.
 */
package alterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.device.bind.BindAndUseActivity;
import com.aliyun.iot.ilop.demo.page.ilopmain.SelectControlModeActivity;
import com.aliyun.iot.standin.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import alterio.accountInfo.ForgotPhoneActivity;
import bluetooth.NEWBLE.ServicePolicyInfoActivity;
import alterio.accountInfo.MyLoginActivity;
import alterio.util.RxCaptcha;
import server.ServerStandIn;
import support.AppRun;

/** WiFi/4G mode: sign-in (A4), the cloud home shell (F1-F9) and the password reset (F30, F31). */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountJobsTest {
    /**
     * The one account every test uses; serve registers it on the server before each test.
     */
    private static final String PHONE = "13800000001", PWD = "secret123";

    /**
     * Gives each test its own folder for the server's files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerStandIn server;

    @Before
    public void serve() throws Exception {
        // Reset before the server starts, so no cloud session left by an earlier test carries into
        // this one.
        CloudStandIn.get().reset();
        server = ServerStandIn.start(tmp.newFolder());
        server.addUser(PHONE, PWD);
    }

    @After
    public void stop() {
        // Clearing channel listeners and stopping polling keeps callbacks from one test from
        // firing in the next.
        server.stop();
        MobileChannel.getInstance().clearListeners();
        AppRun.stopPolling();
    }

    /** Runs the main looper until the answer from the server stand-in has arrived. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 2000 times with 5 ms sleeps, about 10 s plus looper work. The looper is
        // idled each round so that main-thread callbacks from HTTP answers get to run.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            AppRun.idle();
        }
        // Checks once more after the loop, so a timeout fails with the message "in time" instead
        // of letting the test continue.
        assertTrue("in time", done.getAsBoolean());
    }

    /** Waits for the screen from asks for, checks its class and opens it. */
    private static Activity awaitNext(Activity from, Class<?> screen) throws Exception {
        // peek leaves the intent queued, so AppRun.next can still consume it after the class
        // check.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).peekNextStartedActivity();
        // The intent's text is the failure message, so a wrong target shows what was started; an
        // intent without a component compares as null.
        assertEquals(next.toString(), screen.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        return AppRun.next(from);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Writes the phone, password and auto sign-in flag that the WiFi choice reads, so sign-in can
     * happen without the sign-in screen.
     */
    private static void saveAccount(String pwd) {
        DemoApplication app = DemoApplication.getInstance();
        app.saveValueBySharedPreferences("SHARED_USER_PHONE", PHONE);
        app.saveValueBySharedPreferences("SHARED_USER_PWD", pwd);
        app.saveBooleanBySharedPreferences("SHARED_AUTO_LOGIN", true);
    }

    /** Launches the app and takes WiFi mode with the saved account: the home screen. */
    private MainActivity home() throws Exception {
        Activity mode = AppRun.launch();
        // Saved after launch but before the click, so the account is already in place when WiFi is
        // chosen.
        saveAccount(PWD);
        AppRun.click(mode, R.id.rlWIFI);
        MainActivity home = (MainActivity) awaitNext(mode, MainActivity.class);
        // Consuming this intent leaves only later activity starts for the test's own peeks and
        // checks.
        shadowOf(home).getNextStartedActivity(); // the location permission request (F9)
        return home;
    }

    private static void confirmDialog() {
        // Acts on the most recent dialog and fails unless it is showing, so the confirm press
        // reaches the one just opened.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        d.findViewById(R.id.tvHintConfirm).performClick();
    }

    @Test
    public void wifiWithoutSavedAccountSignsInOnSignInScreenAndKeepsAccount() throws Exception {
        Activity mode = AppRun.launch();
        AppRun.click(mode, R.id.rlWIFI);
        Activity login = AppRun.next(mode);
        assertTrue(login instanceof MyLoginActivity);
        type(login, R.id.edLoginPhone, PHONE);
        type(login, R.id.edLoginPwd, PWD);
        AppRun.click(login, R.id.btnLogin);
        awaitNext(login, MainActivity.class);
        assertEquals(PHONE, LoginBusiness.getUserInfo().userPhone);
        DemoApplication app = DemoApplication.getInstance();
        assertEquals(PHONE, app.getValueBySharedPreferences("SHARED_USER_PHONE"));
        assertEquals(PWD, app.getValueBySharedPreferences("SHARED_USER_PWD"));
        assertTrue(app.getBooleanBySharedPreferences("SHARED_AUTO_LOGIN"));
    }

    @Test
    public void wifiWithSavedAccountSignsInStraightToHome() throws Exception {
        home();
        assertEquals(PHONE, LoginBusiness.getUserInfo().userPhone);
    }

    @Test
    public void wrongPasswordShowsServerErrorAndGoesToSignIn() throws Exception {
        Activity mode = AppRun.launch();
        // A saved but wrong password makes automatic sign-in fail. The toast joins the server's
        // status and message with a colon, and no user is left signed in.
        saveAccount("wrong-pwd");
        AppRun.click(mode, R.id.rlWIFI);
        awaitNext(mode, MyLoginActivity.class);
        assertEquals("401:Wrong phone number or password", ShadowToast.getTextOfLatestToast());
        assertNull(LoginBusiness.getUserInfo());
    }

    @Test
    public void signInWithEmptyFieldsAsksForThem() throws Exception {
        // Started directly with an empty intent; empty fields are caught on the screen, so no next
        // activity is started.
        Activity login = AppRun.start(MyLoginActivity.class, new Intent());
        AppRun.click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.alt_login_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The tab views under MyFragmentTabLayout (its second child is the tab row). */
    private static ViewGroup tabRow(Activity home) {
        // The assertions below rely on tab i sitting at child index i of that row.
        return (ViewGroup) ((ViewGroup) home.findViewById(R.id.tab_layout)).getChildAt(1);
    }

    @Test
    public void homeShowsBothTabsHomeFirst() throws Exception {
        MainActivity home = home();
        // Fragments are found by the tags tab0 and tab1, which follow the tab positions.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("tab0") instanceof HomeFragment);
        assertEquals("首页", ((TextView) tabRow(home).getChildAt(0).findViewById(R.id.tab_text)).getText().toString());
        assertEquals("我的", ((TextView) tabRow(home).getChildAt(1).findViewById(R.id.tab_text)).getText().toString());
        // Idling after the click lets the tab switch finish before the second fragment is looked
        // up.
        tabRow(home).getChildAt(1).performClick();
        AppRun.idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("tab1") instanceof MySelfFragment);
    }

    @Test
    public void drawerShowsUserAndVersion() throws Exception {
        MainActivity home = home();
        AppRun.click(home, R.id.imgMenu);
        // Twenty 50 ms steps, 1 s in all, each followed by a draw onto a 480x800 bitmap, give the
        // opening animation time to finish.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) { // the drawer slides in as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            home.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        assertEquals(PHONE, text(home, R.id.tvUserNick));
        assertEquals("V1.0.0", text(home, R.id.tvVersion));
    }

    @Test
    public void updateDotOnMyTabWhenServerHasNewerVersion() throws Exception {
        // A version above the V1.0.0 shown in the drawer; the version check answers
        // asynchronously, so the dot on the My tab is awaited while the home tab's dot must stay
        // hidden.
        server.appVersion = "1.0.10";
        MainActivity home = home();
        await(() -> tabRow(home).getChildAt(1).findViewById(R.id.tvRedIcon).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tabRow(home).getChildAt(0).findViewById(R.id.tvRedIcon).getVisibility());
    }

    @Test
    public void changeModeReturnsToModeScreen() throws Exception {
        MainActivity home = home();
        AppRun.click(home, R.id.llChangeMode);
        // Changing mode starts the mode screen and finishes home, so home is not left on the back
        // stack.
        assertEquals(SelectControlModeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void privacyAgreementFromDrawerOpensPolicyPage() throws Exception {
        MainActivity home = home();
        AppRun.click(home, R.id.llPrivacyAgreement);
        assertTrue(AppRun.next(home) instanceof ServicePolicyInfoActivity);
    }

    @Test
    public void logoutTurnsAutoLoginOffAndReturnsToSignIn() throws Exception {
        MainActivity home = home();
        // Logout goes through the confirm dialog; afterwards auto sign-in must be off, so the
        // saved account is no longer used on its own.
        AppRun.click(home, R.id.tvTuiChu);
        confirmDialog();
        awaitNext(home, MyLoginActivity.class);
        assertFalse(DemoApplication.getInstance().getBooleanBySharedPreferences("SHARED_AUTO_LOGIN"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void deleteAccountUnregistersInCloudAndOnServer() throws Exception {
        MainActivity home = home();
        AppRun.click(home, R.id.tvZhuXiao);
        confirmDialog();
        // getNext consumes the intent so its flags can be checked; NEW_TASK together with
        // CLEAR_TASK clears the back stack.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(MyLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // Deleting must reach both sides: the user is gone from ServerStandIn and the cloud
        // sign-in is cleared.
        assertFalse(server.users.containsKey(PHONE));
        assertNull(LoginBusiness.getUserInfo());
        assertFalse(DemoApplication.getInstance().getBooleanBySharedPreferences("SHARED_AUTO_LOGIN"));
    }

    @Test
    public void deleteRefusedByTheCloudKeepsTheAccount() throws Exception {
        MainActivity home = home();
        CloudStandIn.get().reset(); // the cloud session has ended: unregister answers 401
        AppRun.click(home, R.id.tvZhuXiao);
        confirmDialog();
        // Waits for the cloud's refusal toast, then checks that the server account still exists
        // and no screen was started, which shows the refusal stops the flow.
        await(() -> "not signed in".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.users.containsKey(PHONE));
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void signedInElsewherePushForcesLogout() throws Exception {
        MainActivity home = home();
        // Clears earlier dialogs, so the null check below sees only what the pushes create.
        ShadowDialog.reset();
        // A push of type 1 must open nothing; only type 2, sent next, opens the dialog whose
        // confirm leads back to sign-in.
        home.sendBroadcast(new Intent("Receive_JPush_New_Message").setPackage(home.getPackageName()).putExtra("Push_Message_Type", 1));
        AppRun.idle();
        assertNull("other pushes are ignored", ShadowDialog.getLatestDialog());
        home.sendBroadcast(new Intent("Receive_JPush_New_Message").setPackage(home.getPackageName()).putExtra("Push_Message_Type", 2));
        AppRun.idle();
        assertEquals(home.getString(R.string.zhanghao_zai_qita_shouji_denglu),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvHintMsg)).getText().toString());
        confirmDialog();
        awaitNext(home, MyLoginActivity.class);
    }

    @Test
    public void provisioningScanResultOpensBinding() throws Exception {
        MainActivity home = home();
        // A result for request code 1 with productKey, deviceName and token must be passed
        // unchanged as extras to the binding screen.
        home.onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putExtra("productKey", "pk1").putExtra("deviceName", "dn1").putExtra("token", "t1"));
        Intent bind = shadowOf(home).getNextStartedActivity();
        assertEquals(BindAndUseActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("pk1", bind.getStringExtra("productKey"));
        assertEquals("dn1", bind.getStringExtra("deviceName"));
        assertEquals("t1", bind.getStringExtra("token"));
    }

    @Test
    public void homeAsksForLocationWhenMissing() throws Exception {
        MainActivity home = home();
        // The coarse-location request must be the last one made, under MainActivity's own request
        // code.
        assertEquals(MainActivity.REQUEST_PERMISSION, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
    }

    private Activity forgotScreen() throws Exception {
        Activity login = AppRun.start(MyLoginActivity.class, new Intent());
        AppRun.click(login, R.id.tvForgotPwd);
        Activity forgot = AppRun.next(login);
        assertTrue(forgot instanceof ForgotPhoneActivity);
        // Each reset test starts from the sign-in screen's forgot link and types the registered
        // phone.
        type(forgot, R.id.edPhone, PHONE);
        return forgot;
    }

    @Test
    public void smsCodeNeedsTheCaptchaThenCountsDown() throws Exception {
        Activity forgot = forgotScreen();
        // A captcha with an extra leading character is wrong, so the error shows and no SMS code
        // reaches the server.
        type(forgot, R.id.edPhonecode, "x" + RxCaptcha.build().getCode());
        AppRun.click(forgot, R.id.tvGetCode);
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.tvPhonecodeError).getVisibility());
        assertNull(server.smsCodes.get(PHONE));

        // The test relies on RxCaptcha.build() returning the captcha the screen currently shows.
        type(forgot, R.id.edPhonecode, RxCaptcha.build().getCode());
        AppRun.click(forgot, R.id.tvGetCode);
        // Sending locks the button and starts a 60 s countdown; idling 61 s of looper time unlocks
        // it again.
        await(() -> server.smsCodes.get(PHONE) != null && !forgot.findViewById(R.id.tvGetCode).isClickable());
        assertTrue(text(forgot, R.id.tvGetCode).endsWith("(60s)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(forgot.findViewById(R.id.tvGetCode).isClickable());
    }

    @Test
    public void resetPasswordWithSmsCodeSignsInWithNewPassword() throws Exception {
        Activity forgot = forgotScreen();
        type(forgot, R.id.edPhonecode, RxCaptcha.build().getCode());
        AppRun.click(forgot, R.id.tvGetCode);
        await(() -> server.smsCodes.get(PHONE) != null);
        type(forgot, R.id.edCodeforget, server.smsCodes.get(PHONE));
        // "short" has 5 characters and is rejected on the screen with the shuru_8_32_mima hint.
        type(forgot, R.id.edPwdforgot, "short");
        AppRun.click(forgot, R.id.btnSendCode);
        assertEquals(forgot.getString(R.string.shuru_8_32_mima), text(forgot, R.id.tvPwdErrorforgot));
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.tvPwdErrorforgot).getVisibility());

        type(forgot, R.id.edPwdforgot, "newSecret9");
        AppRun.click(forgot, R.id.btnSendCode);
        // The screen finishing signals success, and the server must then hold the new password.
        await(forgot::isFinishing);
        assertEquals("newSecret9", server.users.get(PHONE));
    }

    @Test
    public void resetWithWrongSmsCodeShowsServerErrorAndStays() throws Exception {
        Activity forgot = forgotScreen();
        type(forgot, R.id.edPhonecode, RxCaptcha.build().getCode());
        // The server refuses the wrong code with 400, which the toast shows as status and message;
        // the screen stays open and the old password is kept.
        type(forgot, R.id.edCodeforget, "000000x");
        type(forgot, R.id.edPwdforgot, "newSecret9");
        AppRun.click(forgot, R.id.btnSendCode);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("400:Wrong SMS code", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
        assertEquals(PWD, server.users.get(PHONE));
    }
}
