/*
 * Drives the cloud home screen under Robolectric. A CloudStandIn plays the cloud, and simulated
 * Battery packs answer the app's frames. Each test resets the shared static cloud and pack map
 * through fresh(), then registers online devices with device(). It then stores mode and group in
 * shared preferences and starts MainActivity with home(). Time moves only through later(), which
 * advances the main looper clock so the screen's polls and offline timers fire. dropListeners
 * clears channel listeners and polling after each test so nothing carries into the next one.
 */
package alterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.login.UserInfo;
import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.standin.CloudStandIn;
import com.inuker.bluetooth.data.DataAnalysisHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import battery.Battery;
import support.AppRun;
import bluetooth.wifiActivity.WIFIDeviceListActivity;
import bluetooth.wifiActivity.WIFIMainControlActivity;

/** The cloud home dashboard (jobs F10-F18): device list, grouping, group totals, pushes. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Shared by every test and by other test classes that call these static helpers, so its state
     * must be reset by fresh() before use.
     */
    public static final CloudStandIn cloud = CloudStandIn.get();
    /**
     * Simulated packs keyed by the cloud device id that device() returns; its size also numbers
     * each new pack's address.
     */
    public static final Map<String, Battery> packs = new HashMap<>();

    @Before
    public void signIn() {
        fresh();
    }

    @After
    public void dropListeners() {
        // Both steps run after each test because the cloud and channel outlive a single test; a
        // leftover listener or a running poll would answer the next test's frames.
        MobileChannel.getInstance().clearListeners();
        AppRun.stopPolling();
    }

    /** Empty cloud, no packs, u1 signed in. */
    public static void fresh() {
        // Order matters: state is reset first, and the auth code is accepted before signing in
        // with it, so u1 is the signed-in account that every helper binds to.
        cloud.reset();
        Battery.clear();
        packs.clear();
        DataAnalysisHelper.Companion.getDeviceStateMap().clear();
        cloud.acceptAuthCode("code", new UserInfo("u1", "Ann", "13800000000", ""));
        cloud.signIn("code");
    }

    /** A WiFi device bound to u1 and online, its pack at v10/10 V, a A, soc10/10 %, ah10/10 Ah. */
    public static String device(String name, int v10, int a, int soc10, int ah10) {
        // The device is registered, bound to u1 and marked online (status 1) before the pack is
        // attached, so the home screen sees a usable device at once.
        String id = cloud.registerDevice("a1wifiPK", name);
        cloud.bind("u1", id, true);
        cloud.device(id).status = 1;
        // The address comes from the map size before insertion: the first pack gets
        // 00:00:00:00:00:01, the second 00:00:00:00:00:02.
        Battery b = Battery.create(name, String.format("00:00:00:00:00:%02X", packs.size() + 1));
        // Current is stored as 30000 plus tenths of amps, so a = 10 writes 30100; 140 and 142 hold
        // the cell limits in millivolts, 3650 and 2500 here.
        b.set(40, v10, 30000 + a * 10, soc10).set(48, ah10).set(137, 0).set(140, 3650).set(142, 2500);
        cloud.attachPack(id, b);
        packs.put(id, b);
        return id;
    }

    /** Mode and group saved as the app keeps them, then the home screen opened. */
    public static Activity home(String mode, String... group) {
        DemoApplication app = DemoApplication.getInstance();
        app.saveValueBySharedPreferences("WIFI_CONNECT_TYPE", mode);
        // Group ids are joined with a trailing separator, so ("x", "y") becomes "x;y;"; no ids
        // stores an empty string rather than a lone ";".
        app.saveValueBySharedPreferences("WIFI_IOTID_LIST", group.length == 0 ? "" : String.join(";", group) + ";");
        // Location permissions are granted before start so the screen does not stop to ask for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity home = AppRun.start(MainActivity.class, new Intent());
        later(30); // the poll that follows the list's loading
        return home;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static View row(Activity a, int position) {
        // Builds a fresh row from the adapter with no recycled view, so it shows the adapter's
        // current data without the list being laid out; the activity argument is not used.
        ListView list = HomeFragment.Companion.getInstance().getView().findViewById(R.id.listview);
        return list.getAdapter().getView(position, null, list);
    }

    public static void later(int seconds) {
        // Advances the main looper's clock so every delayed post due within that span runs, in
        // order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void parallelGroupShowsSummedCurrentAndAveragedVoltageOfBothPacks() {
        // Parallel (mode "1") sums current, 10 + 12 = 22.0 A, and capacity, 100 + 50 = 150.0 Ah;
        // it averages voltage, (52.8 + 53.0) / 2 = 52.9 V, and SOC, (80 + 70) / 2 = 75.0 %.
        String a = device("packA", 528, 10, 800, 1000);
        String b = device("packB", 530, 12, 700, 500);
        Activity home = home("1", a, b);
        assertEquals("2", text(home, R.id.tvAddSum));
        assertEquals("22.0A", text(home, R.id.tvDLValue));
        assertEquals("52.9V", text(home, R.id.tvDYValue));
        assertEquals("150.0Ah", text(home, R.id.tvGLValue));
        assertEquals("75.0%", text(home, R.id.tvNowValue));
        for (Battery p : packs.values()) {
            assertTrue(p.received.get(0).startsWith("D2030080007")); // settings 128..239
            // The second frame each pack receives must start with the other read prefix, so both
            // reads reach every pack.
            assertTrue(p.received.contains(p.received.get(1)) && p.received.get(1).startsWith("D2030000007E"));
        }
    }

    @Test
    public void seriesSumsVoltageAndAppliesTheCellFactorSingleShowsTheFirstPack() {
        // Series (mode "2") adds voltages, 52.8 + 53.0 = 105.8 V; only pack a gets the raised cell
        // limits, so only its 10 A is scaled before averaging.
        String a = device("packA", 528, 10, 800, 1000);
        String b = device("packB", 530, 12, 700, 500);
        packs.get(a).set(140, 3710).set(142, 2710); // cell limits that select the x3.472 factor
        Activity home = home("2", a, b);
        assertEquals("105.8V", text(home, R.id.tvDYValue));
        assertEquals("23.4A", text(home, R.id.tvDLValue)); // (10 x 3.472 + 12) / 2
        assertEquals("70.0%", text(home, R.id.tvNowValue)); // lowest SOC
        // Finishing first lets the next home() start a new screen in mode "0", which shows only
        // the first pack: 10 × 3.472 = 34.7 A and 52.8 V.
        home.finish();
        Activity single = home("0", a, b);
        assertEquals("34.7A", text(single, R.id.tvDLValue));
        assertEquals("52.8V", text(single, R.id.tvDYValue));
    }

    @Test
    public void offlinePackIsMarkedAfterTenSecondsAndTotalsFollowTheOnlineOne() {
        String a = device("packA", 528, 10, 800, 1000);
        String b = device("packB", 530, 12, 700, 500);
        Activity home = home("1", a, b);
        // Status 3 takes b offline; its row still reads online after 5 s and switches only once
        // more than ten seconds have passed, checked at 11 s.
        cloud.setDeviceStatus(b, 3);
        later(5);
        assertEquals(home.getString(R.string.zai_xian), ((TextView) row(home, 1).findViewById(R.id.tvState)).getText().toString());
        later(6);
        assertEquals(home.getString(R.string.li_xian), ((TextView) row(home, 1).findViewById(R.id.tvState)).getText().toString());
        // Counting frames before and after 30 s proves the offline pack is no longer polled; the
        // totals then come from a alone, 10.0 A and 52.8 V.
        int before = packs.get(b).received.size();
        later(30);
        assertEquals(before, packs.get(b).received.size());
        assertEquals("10.0A", text(home, R.id.tvDLValue));
        assertEquals("52.8V", text(home, R.id.tvDYValue));
        // back online: reported at once, polled again
        cloud.setDeviceStatus(b, 1);
        // Once online again, b is polled and summed back in: 10 + 12 = 22.0 A.
        later(30);
        assertEquals("22.0A", text(home, R.id.tvDLValue));
    }

    @Test
    public void rowOpensOnlineDeviceOnlyAndStateIconDropsItFromTheGroup() throws Exception {
        String a = device("packA", 528, 10, 800, 1000);
        String b = device("packB", 530, 12, 700, 500);
        // b is offline before the screen opens, so tapping its row only shows a toast and starts
        // nothing.
        cloud.device(b).status = 3;
        Activity home = home("1", a, b);
        row(home, 1).findViewById(R.id.llWIFI).performClick();
        assertEquals(home.getString(R.string.shebei_yi_lixian), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        row(home, 0).findViewById(R.id.llWIFI).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(WIFIMainControlActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("wifi", open.getStringExtra("devicetype"));
        assertEquals(a, HomeFragment.Companion.getInstance().getNowCkDeviceInfoBean().getIotId());

        // The state icon on row 0 removes a from the stored group, leaving "b;" and a count of 1.
        row(home, 0).findViewById(R.id.imgState).performClick();
        assertEquals(b + ";", DemoApplication.getInstance().getValueBySharedPreferences("WIFI_IOTID_LIST"));
        assertEquals("1", text(home, R.id.tvAddSum));
    }

    @Test
    public void choosingAnotherModeAsksThenClearsTheGroupAndOpensTheList() {
        String a = device("packA", 528, 10, 800, 1000);
        Activity home = home("1", a);
        // With mode "1" stored, choosing series asks first; confirming stores "2", empties the
        // group and opens the device list.
        AppRun.click(home, R.id.llSeries);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
        assertEquals("2", DemoApplication.getInstance().getValueBySharedPreferences("WIFI_CONNECT_TYPE"));
        assertEquals("", DemoApplication.getInstance().getValueBySharedPreferences("WIFI_IOTID_LIST"));
        assertEquals("0", text(home, R.id.tvAddSum));
        assertEquals(WIFIDeviceListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // same mode again: no question; add button goes to the list as well
        AppRun.click(home, R.id.llSeries);
        assertEquals(WIFIDeviceListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        AppRun.click(home, R.id.imgAddDevice);
        assertEquals(WIFIDeviceListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // single from the add button when nothing is chosen clears the group
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_CONNECT_TYPE", "");
        AppRun.click(home, R.id.imgAddDevice);
        assertEquals("0", DemoApplication.getInstance().getValueBySharedPreferences("WIFI_CONNECT_TYPE"));
    }

    @Test
    public void failedListReloadKeepsTheDevices() {
        String a = device("packA", 528, 10, 800, 1000);
        String b = device("packB", 530, 12, 700, 500);
        Activity home = home("1", a, b);
        // Runs a 503 list response directly on the fragment; the two devices already loaded and
        // the count must stay.
        new DeviceListResponseRunnable(HomeFragment.Companion.getInstance(), new IoTResponse(503, null, "busy")).run();
        assertEquals(2, HomeFragment.Companion.getInstance().getWifiDeviceInfoBeanList().size());
        assertEquals("2", text(home, R.id.tvAddSum));
    }

    @Test
    public void deviceUnboundElsewhereLeavesListAndGroupAndIsNoLongerPolled() {
        String a = device("packA", 528, 10, 800, 1000);
        String b = device("packB", 530, 12, 700, 500);
        Activity home = home("1", a, b);
        Map<String, Object> p = new HashMap<>();
        p.put("iotId", b);
        assertEquals(200, cloud.call("/uc/unbindAccountAndDev", p).getCode()); // the same account on another phone
        // Idling lets the app handle the unbinding; b then leaves list and group and gets no more
        // frames over 30 s.
        AppRun.idle();
        assertEquals(1, HomeFragment.Companion.getInstance().getWifiDeviceInfoBeanList().size());
        assertEquals("1", text(home, R.id.tvAddSum));
        int before = packs.get(b).received.size();
        later(30);
        assertEquals(before, packs.get(b).received.size());
    }

    @Test
    public void sharedDeviceIsBoundByItsScannedCodeAndAppears() throws Exception {
        Activity home = home("1");
        // A second account u2 owns packS and makes the share code; u1 then signs in again with a
        // new auth code, so the scan is handled as u1.
        cloud.acceptAuthCode("c2", new UserInfo("u2", "Bob", "13900000000", ""));
        cloud.signIn("c2");
        String shared = cloud.registerDevice("a1wifiPK", "packS");
        cloud.bind("u2", shared, true);
        Map<String, Object> p = new HashMap<>();
        p.put("iotIdList", Arrays.asList(shared));
        String qrKey = ((JSONObject) cloud.call("/uc/generateShareQrCode", p).getData()).getString("qrKey");
        cloud.acceptAuthCode("c3", new UserInfo("u1", "Ann", "13800000000", ""));
        cloud.signIn("c3");
        // An unknown code shows the cloud's error as a toast and adds nothing; the real key binds
        // packS to u1 and puts it first in the list.
        home.sendBroadcast(new Intent("SCAN_QR").putExtra("scan", "wrong"));
        AppRun.idle();
        assertEquals("share code not found", ShadowToast.getTextOfLatestToast());
        home.sendBroadcast(new Intent("SCAN_QR").putExtra("scan", qrKey));
        AppRun.idle();
        assertEquals(shared, HomeFragment.Companion.getInstance().getWifiDeviceInfoBeanList().get(0).getIotId());
    }
}
