/*
 * Robolectric tests of the start screen, reached through AppRun.launch() as the app starts. They
 * cover the mode buttons and version label, and the Bluetooth entry path: location check, a
 * one-time explanation, PermissionsActivity, then the app-settings fallback after a cancel or a
 * denial. They also cover the privacy policy page and exit by pressing back twice. Both location
 * providers are switched on before each test. shownDialog() and text() read the dialog that is
 * open.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import bluetooth.NEWBLE.ConnectTypeActivity;
import bluetooth.NEWBLE.ServicePolicyInfoActivity;
import support.AppRun;

/** Jobs A1-A3, A5, A6 of the mode screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SelectControlModeActivityTest {
    /**
     * Passed to onRequestPermissionsResult and granted on the shadow application. The result
     * arrays below need one entry per permission, so they have five.
     */
    private static final String[] BLE_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};

    @Before
    public void locationOn() {
        location(true, true);
    }

    private static void location(boolean gps, boolean network) {
        // Sets both providers through the shadow LocationManager; the one-provider test shows the
        // GPS hint needs both of them off.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    private static Dialog shownDialog() {
        // getLatestDialog also returns a dialog that was dismissed, so it is checked for showing
        // as well.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is showing", d != null && d.isShowing());
        return d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void appStartsThroughApplicationAndShowsModeScreen() throws Exception {
        Activity screen = AppRun.launch();
        assertTrue(screen instanceof SelectControlModeActivity);
        assertTrue(screen.getApplication() instanceof DemoApplication);
        // the default area (mainland China, 86) is registered on the first start
        assertEquals("中国大陆", DemoApplication.getInstance().getValueBySharedPreferences("SELECT_AREA_INFO"));
        assertTrue(screen.findViewById(R.id.rlBLE).isShown());
        assertTrue(screen.findViewById(R.id.rlWIFI).isShown());
    }

    @Test
    public void showsVersion() throws Exception {
        Activity screen = AppRun.launch();
        assertEquals("V1.0.0", ((TextView) screen.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void bluetoothWithLocationOffShowsGpsHintThatOpensLocationSettings() throws Exception {
        location(false, false);
        Activity screen = AppRun.launch();
        AppRun.click(screen, R.id.rlBLE);
        // With both providers off the GPS hint comes first; it cannot be cancelled, and confirm
        // opens the location settings.
        Dialog hint = shownDialog();
        assertEquals(screen.getString(R.string.kaiqi_gps), text(hint, R.id.tvContent));
        assertFalse("back does not close it", shadowOf(hint).isCancelable());
        hint.findViewById(R.id.confirm_btn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void oneLocationProviderCountsAsLocationOn() throws Exception {
        location(true, false); // device-only mode
        Activity screen = AppRun.launch();
        AppRun.click(screen, R.id.rlBLE);
        // One provider is enough to skip the GPS hint, so the permission explanation shows
        // instead.
        assertEquals(screen.getString(R.string.lanya_dingwei_quanxian), text(shownDialog(), R.id.tvContent));
    }

    /** A tap while permissions are still missing offers the app's settings page. */
    private static void tapOffersSettings(Activity screen) {
        // Used after the explanation was already shown once, by cancel or denial: the tap shows
        // the missing-permission dialog, whose confirm opens this package's details page.
        AppRun.click(screen, R.id.rlBLE);
        Dialog settings = shownDialog();
        assertEquals(screen.getString(R.string.queshao_quanxian_tishi2), text(settings, R.id.tvContent));
        settings.findViewById(R.id.confirm_btn).performClick();
        android.content.Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.getAction());
        assertEquals("package:" + screen.getPackageName(), open.getDataString());
    }

    @Test
    public void bluetoothWithoutPermissionsExplainsThenAsksThenOpensConnectScreen() throws Exception {
        Activity screen = AppRun.launch();
        AppRun.click(screen, R.id.rlBLE);
        Dialog explain = shownDialog();
        assertEquals(screen.getString(R.string.lanya_dingwei_quanxian), text(explain, R.id.tvContent));
        explain.findViewById(R.id.confirm_btn).performClick();
        // Runs the pending work from confirm, so the started PermissionsActivity exists before
        // AppRun.next looks for it.
        AppRun.idle();
        Activity ask = AppRun.next(screen);
        assertTrue(ask instanceof PermissionsActivity);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        // the user grants; PermissionsActivity reports back
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLE_PERMISSIONS);
        ask.onRequestPermissionsResult(0, BLE_PERMISSIONS, new int[]{0, 0, 0, 0, 0});
        assertTrue(ask.isFinishing());
        assertEquals(PermissionsActivity.PERMISSIONS_GRANTED, shadowOf(ask).getResultCode());
        // next tap goes straight on
        AppRun.click(screen, R.id.rlBLE);
        // With every permission held, the tap starts ConnectTypeActivity directly, with no dialog.
        assertEquals(ConnectTypeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void explanationIsShownOnceEvenWhenCancelled() throws Exception {
        Activity screen = AppRun.launch();
        AppRun.click(screen, R.id.rlBLE);
        // Cancel starts nothing, but it still uses up the explanation, so the next tap goes to the
        // settings dialog.
        shownDialog().findViewById(R.id.cancel_btn).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        tapOffersSettings(screen);
    }

    @Test
    public void deniedPermissionsAreReportedAndLaterTapsOfferSettings() throws Exception {
        Activity screen = AppRun.launch();
        AppRun.click(screen, R.id.rlBLE);
        shownDialog().findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
        Activity ask = AppRun.next(screen);
        // The -1 (PERMISSION_DENIED) for the second permission alone makes the whole result DENIED
        // and shows the denial toast.
        ask.onRequestPermissionsResult(0, BLE_PERMISSIONS, new int[]{0, -1, 0, 0, 0});
        assertEquals(PermissionsActivity.PERMISSIONS_DENIED, shadowOf(ask).getResultCode());
        assertEquals(ask.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        tapOffersSettings(screen);
    }

    @Test
    public void privacyLinkOpensPolicyPageInTheSetLanguageAndAgreeCloses() throws Exception {
        Activity screen = AppRun.launch();
        AppRun.click(screen, R.id.tvPrivacyPolicy);
        Activity policy = AppRun.next(screen);
        assertTrue(policy instanceof ServicePolicyInfoActivity);
        // The page loaded depends on the "yuyan" preference and falls back to the locale when it
        // is unset.
        WebView web = policy.findViewById(R.id.webview);
        // the test locale is en and yuyan is unset: the English page
        assertEquals("https://www.brand.example/en/brand.asp", shadowOf(web).getLastLoadedUrl());
        AppRun.click(policy, R.id.tvTongYi);
        assertTrue(policy.isFinishing());

        // After "yuyan" is stored as zh, the next policy page loads the other address.
        DemoApplication.getInstance().saveValueBySharedPreferences("yuyan", "zh");
        AppRun.click(screen, R.id.tvPrivacyPolicy);
        Activity policyZh = AppRun.next(screen);
        assertEquals("https://www.brand.example/brand.asp", shadowOf((WebView) policyZh.findViewById(R.id.webview)).getLastLoadedUrl());
        // Both tvTongYi and img_left finish the policy page.
        AppRun.click(policyZh, R.id.img_left);
        assertTrue(policyZh.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "com.aliyun.iot.ilop.demo.page.ilopmain") // its clock follows the looper's
    public void backTwiceWithinASecondExits() throws Exception {
        Activity screen = AppRun.launch();
        // The looper clock moves two seconds before the first press.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first press only shows the exit toast and leaves the screen open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.zaici_tuichu), ShadowToast.getTextOfLatestToast());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // This second press comes 500 ms after the first, inside the one-second window, so it
        // finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
