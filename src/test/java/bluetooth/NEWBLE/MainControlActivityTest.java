/*
 * Checks the pack control screen with its live, settings and balancing tabs, reached as a user
 * would. openPack starts the hub, taps the single tile and feeds the pack's advertisement to every
 * LE scan callback. It then taps the first row and takes the control screen the hub starts.
 * Polling runs on a java.util.Timer thread, so await mixes main-looper idling with real sleeps
 * until the simulated pack has recorded enough frames with a given head. Tests tap the tab items,
 * answer the dialogs, and read the shown tab number, the view map and the live tab's text.
 */
package bluetooth.NEWBLE;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.os.Build;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.page.ilopmain.PermissionsActivity;
import com.inuker.bluetooth.data.DataAnalysisHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import battery.Battery;
import support.AppRun;

/** The pack's control screen with its three tabs (jobs C1-C7), reached through the hub. */
@RunWith(RobolectricTestRunner.class)
public class MainControlActivityTest {
    /**
     * MAC of the one simulated pack each test uses.
     */
    static final String MAC = "C8:47:8C:00:00:01";
    /**
     * Heads of the two reads the screen polls; the first test also matches them with their
     * trailing four hex digits to fix their order.
     */
    static final String READ_SET = "D20300800029", READ_RUN = "D2030000003E";

    /** A 16-cell pack: 53.2 V, 10.0 A, 80 %, cell 6 high, one cell-high and one charge-temperature alarm. */
    static Battery pack(String pwd) {
        Battery b = Battery.create("JHB-16S", MAC);
        // All 16 cells start at 3300, then index 5, the sixth cell, is raised to 3650.
        for (int i = 0; i < 16; i++) b.set(i, 3300);
        b.set(5, 3650);
        b.set(32, 65, 100);
        // The live tab shows the 532 in register 40 as 53.2V, the value the first test expects.
        b.set(40, 532, 30100, 800, 3650, 3300);
        b.set(48, 500, 16, 2, 12, 1, 1, 1, 3320, 350, 1500, 0x0101);
        b.set(128, 1000, 3200);
        b.set(140, 3650, 0, 2500);
        // Packs the six password characters two per register, high byte first: "654321" gives
        // 0x3635, 0x3433 and 0x3231 in registers 201 to 203.
        for (int i = 0; i < 3; i++) b.set(201 + i, (pwd.charAt(2 * i) << 8) | pwd.charAt(2 * i + 1));
        return b;
    }

    static void prefs(String key, String value) {
        // commit writes synchronously, so the value is stored before any screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferencesInfo", Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
    }

    /** Connects the pack through the hub in single mode as a user does; returns its control screen once polled. */
    static MainControlActivity openPack(Battery b) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectTypeActivity hub = AppRun.start(ConnectTypeActivity.class, new Intent());
        // The hub's tile and list ids come from the junhengbao R class, not the demo one used
        // elsewhere.
        AppRun.click(hub, com.inuker.bluetooth.junhengbao.R.id.llSingleUnit);
        MainBLEListActivity list = (MainBLEListActivity) AppRun.next(hub);
        // The shadow device gets the pack's name, and each registered LE scan callback receives
        // its scan record at RSSI -50, as if it had advertised.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(b.address);
        shadowOf(device).setName(b.name);
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            cb.onLeScan(device, -50, b.scanRecord());
        AppRun.idle();
        ListView rows = list.findViewById(com.inuker.bluetooth.junhengbao.R.id.listview);
        shadowOf(rows).populateItems();
        // Tapping the first row in single mode connects and makes the hub start the control
        // screen.
        rows.getChildAt(0).performClick();
        AppRun.idle();
        MainControlActivity mca = (MainControlActivity) AppRun.next(hub);
        // Returns only once the first run read and a D20300C90003 frame have reached the pack, so
        // tests start after the screen's first poll.
        await(b, READ_RUN, 1);
        await(b, "D20300C90003", 1);
        return mca;
    }

    /** Waits for the poll timer (a java.util.Timer thread, no looper) until the pack got n frames starting with head. */
    static void await(Battery b, String head, int n) throws InterruptedException {
        // 400 rounds with a 20 ms sleep give the timer thread about eight seconds of real time.
        for (int i = 0; i < 400; i++) {
            AppRun.idle();
            // The count is taken while holding the pack's lock, because the timer thread adds
            // frames to received.
            synchronized (b) {
                if (b.received.stream().filter(f -> f.startsWith(head)).count() >= n) {
                    // One more idle runs whatever the frame's handling posted to the main looper
                    // before the caller checks the screen.
                    AppRun.idle();
                    return;
                }
            }
            Thread.sleep(20);
        }
        // Fails with the frames received so far, to show what went out instead.
        fail("pack got no " + head + " x" + n + ": " + b.received);
    }

    static Dialog dialog() {
        // Returns the latest dialog only if one exists and is showing; otherwise the test fails.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    @Before
    public void setUp() {
        Battery.clear();
        DataAnalysisHelper.Companion.getDeviceStateMap().clear();
        // Seeds a preference keyed by the pack's MAC before any screen opens.
        prefs(MAC + "//type", "type");
    }

    @After
    public void tearDown() {
        AppRun.stopPolling();
        Battery.clear();
    }

    @Test
    public void c1c6OpensLiveTabAndPollsEveryFiveSeconds() throws Exception {
        Battery b = pack("654321");
        MainControlActivity mca = openPack(b);
        LiveDataActivity live = LiveDataActivity.Companion.getInstance();
        // The live tab's view in the screen's map is the decor view of the LiveDataActivity
        // instance, and that instance was started with tag true.
        assertSame(mca.getHashMapViews().get("LiveDataActivity"), live.getWindow().getDecorView());
        assertTrue(live.getIntent().getBooleanExtra("tag", false));
        // The settings read must go out before the first run read.
        assertTrue(b.received.indexOf(READ_SET + "965F") < b.received.indexOf(READ_RUN + "D7B9"));
        assertEquals("53.2V", ((TextView) live.findViewById(R.id.tvDYValue)).getText().toString());
        // The new 540 in register 40 only shows after a fresh poll: a second settings read and one
        // more run read than counted here.
        b.set(40, 540);
        int runs = (int) b.received.stream().filter(f -> f.startsWith(READ_RUN)).count();
        await(b, READ_SET, 2);
        await(b, READ_RUN, runs + 1);
        assertEquals("54.0V", ((TextView) live.findViewById(R.id.tvDYValue)).getText().toString());
    }

    @Test
    public void c4c2BalancingTabAfterConfirmThenBackToLive() throws Exception {
        MainControlActivity mca = openPack(pack("123456"));
        AppRun.click(mca, R.id.rlItem3);
        // Tab 3 asks for confirmation first, so the shown tab stays 1 until the dialog's confirm
        // button is pressed.
        assertEquals(1, mca.getNowShowViewNumber());
        dialog().findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
        assertEquals(3, mca.getNowShowViewNumber());
        assertNotNull(mca.getHashMapViews().get("ZhuDongJunHengActivity"));
        AppRun.click(mca, R.id.rlItem1);
        assertEquals(1, mca.getNowShowViewNumber());
        // Back on the live tab, the read timer exists again.
        assertNotNull(mca.getTimerReadData());
    }

    @Test
    public void c3SettingsTabBehindControlPassword() throws Exception {
        MainControlActivity mca = openPack(pack("654321"));
        AppRun.click(mca, R.id.rlItem2);
        Dialog pwd = dialog();
        ((EditText) pwd.findViewById(R.id.etPwd)).setText("111111");
        pwd.findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
        // A wrong password keeps the dialog open and the live tab shown; the right one then opens
        // tab 2 and marks the password checked.
        assertTrue(pwd.isShowing());
        assertEquals(1, mca.getNowShowViewNumber());
        ((EditText) pwd.findViewById(R.id.etPwd)).setText("654321");
        pwd.findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
        assertEquals(2, mca.getNowShowViewNumber());
        assertNotNull(mca.getHashMapViews().get("SetValueActivity"));
        assertTrue(mca.isCheckedPwd());
    }

    @Test
    public void c3StarredPasswordBlocksTabs() throws Exception {
        MainControlActivity mca = openPack(pack("******"));
        // With "******" stored as the pack's password, neither tab tap brings up a new dialog, and
        // tab 1 stays shown.
        Dialog before = ShadowDialog.getLatestDialog();
        AppRun.click(mca, R.id.rlItem2);
        AppRun.click(mca, R.id.rlItem3);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(1, mca.getNowShowViewNumber());
    }

    @Test
    public void c5DisconnectWarnsAndLeaves() throws Exception {
        Battery b = pack("654321");
        MainControlActivity mca = openPack(b);
        // Makes the activity manager report the control screen as the top task before the pack
        // goes off.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(mca, MainControlActivity.class);
        shadowOf((ActivityManager) mca.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        b.powerOff();
        AppRun.idle();
        Dialog hint = dialog();
        assertEquals(mca.getString(R.string.lianjie_duankai), ((TextView) hint.findViewById(R.id.tvContent)).getText().toString());
        hint.findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
        // Confirming the disconnect hint finishes the screen and leaves the hub set to reconnect.
        assertTrue(mca.isFinishing());
        assertTrue(ConnectTypeActivity.getInstance().isReconnect);
    }

    @Test
    public void c7AsksStoragePermissionBelowApi33() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32); // Robolectric runs SDK 35 only
        try {
            // Below API 33 the screen shows a storage hint on opening, and its confirm button
            // starts PermissionsActivity.
            MainControlActivity mca = openPack(pack("654321"));
            Dialog hint = dialog();
            assertEquals(mca.getString(R.string.wenjian_duxie_quanxian), ((TextView) hint.findViewById(R.id.tvContent)).getText().toString());
            hint.findViewById(R.id.confirm_btn).performClick();
            AppRun.idle();
            assertEquals(PermissionsActivity.class.getName(), shadowOf(mca).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restores the static SDK_INT even when an assert fails, since a static field keeps
            // its value beyond this test.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
