package bluetooth.wifiActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.iot.aep.sdk.login.UserInfo;
import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.PermissionsActivity;
import com.aliyun.iot.standin.CloudStandIn;
import com.inuker.bluetooth.data.DataAnalysisHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import alterio.HomeFragment;
import alterio.MainActivity;
import battery.Battery;
import support.AppRun;

/** The cloud device's control screen (jobs G1-G8). Shared helpers for the WiFi screen tests live here. */
@RunWith(RobolectricTestRunner.class)
public class WIFIMainControlActivityTest {
    static final CloudStandIn cloud = CloudStandIn.get();
    /**
     * pack and iotId are static and replaced by every givenDevice call, so helpers here and in the
     * other WiFi tests always act on the newest device.
     */
    static Battery pack;
    static String iotId;

    /** Signs in and puts a 16-cell pack (53.2 V, 10 A, 80 %, password 654321) behind an online WiFi device. */
    @Before
    public void device() {
        givenDevice();
    }

    static void givenDevice() {
        givenDevice("a1wifiPK");
    }

    static void givenDevice(String productKey) {
        // The cloud, the known packs and the cached per-device state are all cleared first, so an
        // earlier test's device or readings cannot answer this one.
        cloud.reset();
        Battery.clear();
        DataAnalysisHelper.Companion.getDeviceStateMap().clear();
        // u1 signs in through an accepted auth code, then a device under the given product key is
        // registered, bound and given status 1.
        cloud.acceptAuthCode("code", new UserInfo("u1", "Ann", "13800000000", ""));
        cloud.signIn("code");
        iotId = cloud.registerDevice(productKey, "packA");
        cloud.bind("u1", iotId, true);
        cloud.device(iotId).status = 1;
        pack = Battery.create("packA", "00:00:00:00:00:01");
        pack.set(40, 532, 30100, 800).set(48, 1000, 16, 2).set(128, 1000, 3200).set(137, 0).set(140, 3650).set(142, 2500);
        // Register 201 holds the settings password; passwordRulesBlockedDefaultAndDeveloper
        // rewrites it to try the other cases.
        pack.set(201, 0x3635, 0x3433, 0x3231);
        // All sixteen cell registers, 0 to 15, get the same reading.
        for (int i = 0; i < 16; i++) pack.set(i, 3300);
        cloud.attachPack(iotId, pack);
        // A non-empty saved chemistry keeps the first-view chemistry question away;
        // chemistryIsAskedOnFirstViewAndThePickedPresetIsWritten empties it to get the question.
        DemoApplication.getInstance().saveValueBySharedPreferences(iotId + "//type", "type");
    }

    @After
    public void dropListeners() {
        MobileChannel.getInstance().clearListeners();
        AppRun.stopPolling();
        // olderAndroidAsksForStorageAccess lowers SDK_INT to 32, so it is put back to 35 here
        // before the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Runs the main looper until ok holds; network answers and the poll timer come from other threads. */
    static void until(java.util.function.BooleanSupplier ok, String what) throws InterruptedException {
        // 500 rounds of at least 20 ms give roughly ten seconds before the test fails with the
        // text naming what never happened.
        for (int i = 0; i < 500; i++) {
            later(0);
            // The check runs under the pack's lock, the lock tests take when clearing
            // pack.received. After success, one more drain runs whatever the awaited answer
            // posted.
            synchronized (pack) {
                if (ok.getAsBoolean()) { later(0); return; }
            }
            Thread.sleep(20);
        }
        fail("never: " + what);
    }

    /** Opens the device from the home list as a user does (single mode, the device grouped, its row tapped). */
    static WIFIMainControlActivity open() throws Exception {
        // Mode 0 with only this device in WIFI_IOTID_LIST puts it alone in row 0 of the home list.
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_CONNECT_TYPE", "0");
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_IOTID_LIST", iotId + ";");
        Activity home = AppRun.start(MainActivity.class, new Intent());
        ListView list = HomeFragment.Companion.getInstance().getView().findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.llWIFI).performClick();
        WIFIMainControlActivity w = (WIFIMainControlActivity) AppRun.next(home);
        // The ActivityManager is made to report this screen as the top task, so code that asks for
        // the top task finds it.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(w, WIFIMainControlActivity.class);
        shadowOf((ActivityManager) w.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // Returning only after the run-data read reached the pack means the first poll round has
        // run.
        awaitFrame("D2030000007E");
        return w;
    }

    /** Lets the cloud answer until the pack got a frame starting with head (the poll runs on a timer thread). */
    static void awaitFrame(String head) throws InterruptedException {
        until(() -> pack.received.stream().anyMatch(f -> f.startsWith(head)), "pack got " + head + " in " + pack.received);
    }

    /**
     * idleFor moves the main looper's clock forward and runs everything that becomes due; 0 runs
     * only what is due now.
     */
    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Tabs are activities kept by the control screen's activity manager under ids such as
     * LiveDataActivity.
     */
    static Activity tab(WIFIMainControlActivity w, String id) {
        return w.getMactivityManager().getActivity(id);
    }

    /**
     * The visible tab is the decor view placed as the first child of the container.
     */
    static View shown(WIFIMainControlActivity w) {
        return ((ViewGroup) w.findViewById(R.id.container)).getChildAt(0);
    }

    /**
     * Types into the latest dialog, which must be the password dialog, and confirms; a wrong
     * password leaves that dialog up.
     */
    static void password(String pwd) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etPwd)).setText(pwd);
        d.findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
    }

    @Test
    public void homeRowOpensTheLiveTabOfThatDevice() throws Exception {
        WIFIMainControlActivity w = open();
        assertEquals("wifi", w.getDevicetype());
        // Tab 1 is the live tab.
        assertEquals(1, w.getNowShowViewNumber());
        Activity live = tab(w, "LiveDataActivity");
        assertSame(live.getWindow().getDecorView(), shown(w));
        assertEquals("packA", ((TextView) live.findViewById(R.id.tvBLEName)).getText().toString());
        assertNotNull(w.getWakeLock());
    }

    @Test
    public void openingSetsThePackClock() throws Exception {
        int before = clock();
        open();
        int after = clock();
        // The pack keeps the clock split across two 16-bit registers, 0xD4 the high half and 0xD5
        // the low. Either reading is accepted because the hour may change while open runs.
        int set = pack.get(0xD4) << 16 | pack.get(0xD5);
        assertTrue(Integer.toHexString(set), set == before || set == after);
    }

    /** YYMMDDhh as the pack keeps it in registers 0xD4-0xD5. */
    static int clock() {
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the +1. Each field takes one byte, with the year
        // modulo 100 in the top byte.
        return (now.get(Calendar.YEAR) % 100) << 24 | (now.get(Calendar.MONTH) + 1) << 16 | now.get(Calendar.DAY_OF_MONTH) << 8 | now.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void pollReadsSettingsThenRunData() throws Exception {
        open();
        // The settings frame must be present, and the run-data frame must come after it.
        int settings = pack.received.indexOf("D203008000705665");
        assertTrue(settings >= 0);
        assertTrue(pack.received.subList(settings, pack.received.size()).contains("D2030000007ED649"));
        // The parsed read-set values are cached per iotId in DataAnalysisHelper's device state
        // map.
        assertEquals(1000, DataAnalysisHelper.Companion.getDeviceStateMap().get(iotId).getContentByteArrayByReadSet().get(0).intValue());
    }

    @Test
    public void settingsTabOpensAfterThePasswordAndLiveTabComesBackPolling() throws Exception {
        WIFIMainControlActivity w = open();
        Activity live = tab(w, "LiveDataActivity");
        assertEquals(View.GONE, live.findViewById(R.id.llBatteryView).getVisibility());
        AppRun.click(w, R.id.rlItem2);
        password("111111");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The right password stays on tab 1 but reveals llBatteryView; a second tap on rlItem2
        // then opens the settings tab.
        password("654321");
        assertEquals(1, w.getNowShowViewNumber());
        assertEquals(View.VISIBLE, live.findViewById(R.id.llBatteryView).getVisibility());
        AppRun.click(w, R.id.rlItem2);
        assertEquals(2, w.getNowShowViewNumber());
        assertSame(tab(w, "SetValueActivity").getWindow().getDecorView(), shown(w));
        assertTrue(tab(w, "SetValueActivity") instanceof WIFISetValueActivity);
        // Clearing received lets the wait see only frames sent after returning to the live tab,
        // whose polling starts again with the settings read.
        synchronized (pack) { pack.received.clear(); }
        AppRun.click(w, R.id.rlItem1);
        assertSame(live.getWindow().getDecorView(), shown(w));
        awaitFrame("D20300800070");
    }

    @Test
    public void passwordRulesBlockedDefaultAndDeveloper() throws Exception {
        pack.set(201, 0x2A2A, 0x2A2A, 0x2A2A); // "******": no settings at all
        WIFIMainControlActivity w = open();
        // With the blocked password no dialog appears, so the latest dialog stays the one seen
        // before the tap.
        Dialog before = ShadowDialog.getLatestDialog();
        AppRun.click(w, R.id.rlItem2);
        assertEquals(1, w.getNowShowViewNumber());
        assertSame(before, ShadowDialog.getLatestDialog());
        // Each case finishes the screen and opens it again, so the changed password register is
        // read on opening.
        w.finish();
        pack.set(201, 0x3132, 0x3334, 0x3536); // default "123456": no question
        w = open();
        AppRun.click(w, R.id.rlItem2);
        assertEquals(2, w.getNowShowViewNumber());
        w.finish();
        pack.set(201, 0x3635, 0x3433, 0x3231);
        // The developer flag in the XlinkOfficiaDemo preferences skips the question even with a
        // non-default password.
        RuntimeEnvironment.getApplication().getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE).edit()
                .putBoolean("IS_DEVELOPER_CHECKED", true).commit();
        w = open();
        AppRun.click(w, R.id.rlItem2);
        assertEquals(2, w.getNowShowViewNumber());
    }

    @Test
    public void balancingTabOpensAfterItsConfirmation() throws Exception {
        pack.set(201, 0x3132, 0x3334, 0x3536);
        // With register 52 at 1, the first row of the balancing tab reads the kaiqi state.
        pack.set(52, 1);
        WIFIMainControlActivity w = open();
        AppRun.click(w, R.id.rlItem3);
        assertEquals(1, w.getNowShowViewNumber());
        // rlItem3 first shows a confirmation; only confirming it switches to tab 3.
        confirm();
        assertEquals(3, w.getNowShowViewNumber());
        Activity tab3 = tab(w, "ZhuDongJunHengActivity");
        assertSame(tab3.getWindow().getDecorView(), shown(w));
        ViewGroup rows = (ViewGroup) ((ViewGroup) tab3.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(w.getString(R.string.junhen_zhuangtai) + "：" + w.getString(R.string.kaiqi), ((TextView) rows.getChildAt(0)).getText().toString());
    }

    @Test
    public void offlineDeviceIsWarnedAboutAndTheWarningLeaves() throws Exception {
        WIFIMainControlActivity w = open();
        cloud.setDeviceStatus(iotId, 3);
        later(5);
        // Going offline for 5 s and then returning within the 10 s allowance produces no warning.
        cloud.setDeviceStatus(iotId, 1); // back within 10 s: no warning
        later(11);
        assertFalse(w.isFinishing());
        // Offline for 11 s, past the allowance, brings up the shebei_yi_lixian hint; confirming it
        // closes the screen.
        cloud.setDeviceStatus(iotId, 3);
        later(11);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(w.getString(R.string.shebei_yi_lixian), ((TextView) hint.findViewById(R.id.tvContent)).getText().toString());
        confirm();
        assertTrue(w.isFinishing());
    }

    @Test
    public void leavingTheScreenStopsPollingAndItsTabsStopListening() throws Exception {
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_CONNECT_TYPE", "0");
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_IOTID_LIST", iotId + ";");
        Activity home = AppRun.start(MainActivity.class, new Intent());
        ListView list = HomeFragment.Companion.getInstance().getView().findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.llWIFI).performClick();
        // The screen is built through an ActivityController so the test can drive pause, stop and
        // destroy itself.
        org.robolectric.android.controller.ActivityController<WIFIMainControlActivity> c =
                org.robolectric.Robolectric.buildActivity(WIFIMainControlActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        WIFIMainControlActivity w = c.get();
        AppRun.click(w, R.id.rlItem3);
        // The password here is not the default, so rlItem3 first asks for it, and a second tap
        // reaches the confirmation.
        password("654321");
        AppRun.click(w, R.id.rlItem3);
        confirm();
        // The control screen's receiver and those of the live and balancing tabs must all be
        // registered, and none may remain after destroy.
        java.util.List<Object> ears = java.util.Arrays.asList(w.getBroadcastReceiver(), ReflectionHelpers.getField(tab(w, "LiveDataActivity"), "broadcastReceiver"),
                ReflectionHelpers.getField(tab(w, "ZhuDongJunHengActivity"), "broadcastReceiver"));
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().filter(r -> ears.contains(r.broadcastReceiver)).count());
        c.pause().stop().destroy();
        AppRun.idle();
        // Destroying the screen also drops its read-data timer.
        assertNull(w.getTimerReadData());
        for (org.robolectric.shadows.ShadowApplication.Wrapper r : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(ears.contains(r.broadcastReceiver));
    }

    @Test
    public void olderAndroidAsksForStorageAccess() throws Exception {
        // SDK_INT is forced to 32 before opening; dropListeners restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        WIFIMainControlActivity w = open();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(w.getString(R.string.wenjian_duxie_quanxian), ((TextView) hint.findViewById(R.id.tvContent)).getText().toString());
        confirm();
        // Confirming the storage hint starts PermissionsActivity for a result.
        assertEquals(PermissionsActivity.class.getName(), shadowOf(w).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
