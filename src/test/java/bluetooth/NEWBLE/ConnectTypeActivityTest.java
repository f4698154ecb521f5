/*
 * Drives the Bluetooth hub ConnectTypeActivity under Robolectric, with simulated Battery packs
 * that the app reaches by address. setUp clears packs and device states, grants Bluetooth and
 * location permissions and switches the adapter on. hub() writes the stored mode and recorded
 * packs to shared preferences before starting the activity, as a later app start would.
 * advertise() plays scan results into the hub's LE callbacks, and passTime() advances the main
 * looper so polls and reconnect timers run. stopPolling ends polling after each test so it cannot
 * reach the next test's packs.
 */
package bluetooth.NEWBLE;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.data.DataAnalysisHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import battery.Battery;
import bluetooth.ClientManager;
import support.AppRun;

/** Jobs B1-B13, B20 of the Bluetooth hub: mode choice, recorded packs, links, totals. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTypeActivityTest {
    /**
     * Two pack addresses used as recorded MACs; the hub keys its links in bleCombination by them.
     */
    private static final String A = "11:22:33:44:55:01", B = "11:22:33:44:55:02";
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopPolling() {
        AppRun.stopPolling();
    }

    @Before
    public void setUp() {
        // Packs and device states are static, so each test starts with none left over from the
        // last.
        Battery.clear();
        DataAnalysisHelper.Companion.getDeviceStateMap().clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Bluetooth is on by default; bluetoothOffAsksToSwitchItOn turns it off again before
        // opening the hub.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A pack: run block (V, A, SOC ×0.1, Ah ×0.1) and settings (LFP, cell limits 3.65/2.50 V). */
    static Battery pack(String name, String mac, int volts10, int amps10, int soc10) {
        // Values are tenths: volts10 520 shows 52.0 V, and amps10 100 shows 10.0 A, stored as
        // 30000 + 100 = 30100; 500 at 48 gives 50.0 Ah; 3650 and 2500 at 140 are the 3.65/2.50 V
        // cell limits.
        return Battery.create(name, mac).set(40, volts10, 30000 + amps10, soc10).set(48, 500, 16)
                .set(128, 1000, 3200).set(140, 3650, 0, 2500);
    }

    static void advertise(String name, String mac, byte[] record) {
        // Names the shadow device, then passes the record with RSSI -50 to every LE scan callback
        // registered at that moment, so nothing is seen unless the hub is scanning.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            cb.onLeScan(device, -50, record);
        AppRun.idle();
    }

    static void advertise(Battery b) {
        // Advertises a pack under its current name, so a changed b.name is seen as a rename.
        advertise(b.name, b.address, b.scanRecord());
    }

    static String prefs(String key) {
        // Reads the same file hub() writes; a missing key reads as "", so a cleared record list
        // and an absent one look alike.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferencesInfo", 0).getString(key, "");
    }

    /** Opens the hub with a stored mode and recorded packs ("name,mac;..."), as a later app start. */
    static ConnectTypeActivity hub(String mode, String records) {
        // commit() writes synchronously, so the activity reads mode and records when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferencesInfo", 0).edit()
                .putString("CONNECT_TYPE", mode).putString("BLE_MAC_LIST", records).commit();
        return AppRun.start(ConnectTypeActivity.class, new Intent());
    }

    static void passTime(int seconds) {
        // Advances the main looper clock; the totals tests wait 5 s for the first poll to be
        // answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static TextView stateOf(ConnectTypeActivity hub, int row) {
        ListView list = hub.findViewById(R.id.listview);
        // populateItems lays out the list so getChildAt returns a row; without it the list has no
        // children.
        shadowOf(list).populateItems();
        return list.getChildAt(row).findViewById(R.id.tvState);
    }

    @Test
    public void appStartLeadsToHubShowingVersion() throws Exception {
        // Both location providers are on so the start screen goes on to the hub instead of asking
        // for location.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity start = AppRun.launch();
        AppRun.click(start, R.id.rlBLE);
        Activity hub = AppRun.next(start);
        assertTrue(hub instanceof ConnectTypeActivity);
        assertEquals("V 1.0.0", text(hub, R.id.tvVersion));
    }

    @Test
    public void fiveTapsOnVersionAskDeveloperPassword() {
        ConnectTypeActivity hub = hub("1", "");
        // Five taps open the password dialog; a wrong password keeps it open, the right one closes
        // it and stores the developer flag.
        for (int i = 0; i < 5; i++) hub.findViewById(R.id.tvVersion).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPwd)).setText("123456");
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etPwd)).setText("201501");
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("XlinkOfficiaDemo", 0).getBoolean("IS_DEVELOPER_CHECKED", false));
        // Five more taps only show the toast that developer mode is already on.
        for (int i = 0; i < 5; i++) hub.findViewById(R.id.tvVersion).performClick();
        assertEquals(app.getString(R.string.yi_jinru_kaifa_moshi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingModeAsksThenDropsRecordedPacks() throws Exception {
        pack("JHB-A", A, 520, 100, 800);
        // Single mode with A recorded: the hub connects A at start, so row 0 reads connected.
        ConnectTypeActivity hub = hub("0", "JHB-A," + A + ";");
        assertEquals(app.getString(R.string.btv_zhuangtai_yilianjie), stateOf(hub, 0).getText().toString());
        AppRun.click(hub, R.id.llSeries);
        // Cancelling keeps mode "0" and opens nothing; confirming stores "2", clears records and
        // count, opens the list and drops A's link.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertEquals("0", prefs("CONNECT_TYPE"));
        assertNull(shadowOf(hub).getNextStartedActivity());
        AppRun.click(hub, R.id.llSeries);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
        assertEquals("2", prefs("CONNECT_TYPE"));
        assertEquals("", prefs("BLE_MAC_LIST"));
        assertEquals("0", text(hub, R.id.tvNumber));
        assertTrue(AppRun.next(hub) instanceof MainBLEListActivity);
        assertNull(hub.bleCombination.get(A));
        assertNotEquals(2, ClientManager.getClient().getConnectStatus(A));
    }

    @Test
    public void singleModeOpensListWithoutAsking() throws Exception {
        ConnectTypeActivity hub = hub("2", "");
        // Counting shown dialogs proves no question is asked when going from series to single.
        int dialogs = ShadowDialog.getShownDialogs().size();
        AppRun.click(hub, R.id.llSingleUnit);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("0", prefs("CONNECT_TYPE"));
        assertTrue(AppRun.next(hub) instanceof MainBLEListActivity);
    }

    /** The new user's try: two packs in parallel, both listed and connected; totals; one forgotten. */
    @Test
    public void parallelPacksShowSummedCurrentAndAveragedVoltage() throws Exception {
        Battery a = pack("JHB-A", A, 520, 100, 800);
        Battery b = pack("JHB-B", B, 540, 50, 600);
        // No mode or records are stored, as for a new user; parallel is chosen and confirmed
        // before the list opens.
        ConnectTypeActivity hub = AppRun.start(ConnectTypeActivity.class, new Intent());
        AppRun.click(hub, R.id.llParallel);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
        MainBLEListActivity list = (MainBLEListActivity) AppRun.next(hub);
        advertise(a);
        advertise(b);
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(2, rows.getAdapter().getCount());
        // Rows are laid out again before each tap, because a tap connects the pack and refreshes
        // the list.
        for (int i = 0; i < 2; i++) {
            shadowOf(rows).populateItems();
            rows.getChildAt(i).performClick();
            AppRun.idle();
        }
        assertEquals("2", text(list, R.id.tvNumber));
        assertEquals("JHB-A," + A + ";JHB-B," + B + ";", prefs("BLE_MAC_LIST"));
        list.findViewById(R.id.imgBack).performClick();
        // After 5 s the hub totals both packs: 10 + 5 = 15.0 A, (52 + 54) / 2 = 53.0 V, 50 + 50 =
        // 100.0 Ah and (80 + 60) / 2 = 70.0 %.
        passTime(5);
        assertEquals("15.0A", text(hub, R.id.tvDLValue));
        assertEquals("53.0V", text(hub, R.id.tvDYValue));
        assertEquals("100.0Ah", text(hub, R.id.tvGLValue));
        assertEquals("70.0%", text(hub, R.id.tvNowValue));
        assertEquals(app.getString(R.string.linsuan_tieli), text(hub, R.id.tvdianchileixingmian));
        // Tapping row 1's state forgets B: its record and link go, and the totals show A alone.
        stateOf(hub, 1).performClick();
        passTime(5);
        assertEquals("10.0A", text(hub, R.id.tvDLValue));
        assertEquals("52.0V", text(hub, R.id.tvDYValue));
        assertEquals("1", text(hub, R.id.tvNumber));
        assertEquals("JHB-A," + A + ";", prefs("BLE_MAC_LIST"));
        assertNotEquals(2, ClientManager.getClient().getConnectStatus(B));
    }

    @Test
    public void seriesTotalsSumVoltageAverageCurrentLowestSocWithCellFactor() {
        // Only A gets the raised cell limits that select the ×3.472 factor; series adds voltage,
        // 52 + 54 = 106.0 V, and keeps the lowest SOC, 60 %.
        pack("JHB-A", A, 520, 100, 800).set(140, 3710, 0, 2710);
        pack("JHB-B", B, 540, 50, 600);
        ConnectTypeActivity hub = hub("2", "JHB-A," + A + ";JHB-B," + B + ";");
        passTime(5);
        assertEquals("106.0V", text(hub, R.id.tvDYValue));
        assertEquals("19.9A", text(hub, R.id.tvDLValue)); // (10 × 3.472 + 5) / 2
        assertEquals("60.0%", text(hub, R.id.tvNowValue));
    }

    @Test
    public void singleModeShowsFirstConnectedPackOnly() {
        // Setting 137 to 1 on A changes the battery type shown; single mode shows A, the first
        // pack, alone.
        pack("JHB-A", A, 520, 100, 800).set(137, 1);
        pack("JHB-B", B, 540, 50, 600);
        ConnectTypeActivity hub = hub("0", "JHB-A," + A + ";JHB-B," + B + ";");
        passTime(5);
        assertEquals("52.0V", text(hub, R.id.tvDYValue));
        assertEquals("10.0A", text(hub, R.id.tvDLValue));
        assertEquals("80.0%", text(hub, R.id.tvNowValue));
        assertEquals(app.getString(R.string.san_yuan_li), text(hub, R.id.tvdianchileixingmian));
    }

    @Test
    public void recordedPacksReconnectAtStartAndArePolled() {
        Battery a = pack("JHB-A", A, 520, 100, 800);
        Battery b = pack("JHB-B", B, 540, 50, 600);
        ConnectTypeActivity hub = hub("1", "JHB-A," + A + ";JHB-B," + B + ";");
        assertEquals("2", text(hub, R.id.tvNumber));
        assertEquals(2, hub.bleCombination.size());
        assertTrue(hub.bleCombination.get(A).isConnected() && hub.bleCombination.get(B).isConnected());
        for (Battery p : new Battery[]{a, b}) {
            // Frames are cleared per pack, so the next 5 s shows what one poll sends: settings
            // first.
            p.received.clear();
            passTime(5);
            assertTrue(p.received.get(0).startsWith("D20300800029")); // settings, then the run block
            assertTrue(p.received.stream().anyMatch(f -> f.startsWith("D2030000003E")));
        }
    }

    @Test
    public void renameSeenInScanKeepsEveryRecordedPack() {
        pack("JHB-A", A, 520, 100, 800);
        Battery b = pack("JHB-B", B, 540, 50, 600);
        // B stays off, so only A links; after 10 s B's new name is seen only by scan, and its
        // record is renamed in place while A's is kept.
        b.on = false;
        ConnectTypeActivity hub = hub("1", "JHB-A," + A + ";JHB-B," + B + ";");
        passTime(10);
        b.name = "JHB-B2";
        advertise(b);
        assertEquals("JHB-A," + A + ";JHB-B2," + B + ";", prefs("BLE_MAC_LIST"));
    }

    @Test
    public void renameOfAnUnrecordedPackKeepsTheRecords() {
        pack("JHB-A", A, 520, 100, 800);
        Battery c = pack("JHB-C", "11:22:33:44:55:03", 540, 50, 600);
        ConnectTypeActivity hub = hub("1", "JHB-A," + A + ";");
        advertise(c);
        advertise("JHB-C2", c.address, c.scanRecord());// the name changes, the scan data not yet
        // The list entry takes the new name, but C was never recorded, so the records stay as they
        // were.
        assertEquals("JHB-C2", hub.searchBle.get(0).getName());
        assertEquals("JHB-A," + A + ";", prefs("BLE_MAC_LIST"));
    }

    @Test
    public void renameReplyUpdatesRecordsAndIsForwarded() {
        Battery a = pack("JHB-A", A, 520, 100, 800);
        pack("JHB-B", B, 540, 50, 600);
        ConnectTypeActivity hub = hub("1", "JHB-A," + A + ";JHB-B," + B + ";");
        // Renames A through its live link; the pack takes the name, its record follows, and a
        // BROADCAST_SEND_CHANGE_NAME broadcast carries STATE true and A's MAC.
        hub.bleCombination.get(A).sendChangeName("JHB-NEW");
        AppRun.idle();
        assertEquals("JHB-NEW", a.name);
        assertEquals("JHB-NEW," + A + ";JHB-B," + B + ";", prefs("BLE_MAC_LIST"));
        // The loop keeps the last matching broadcast, so an earlier one cannot satisfy the checks.
        Intent renamed = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("BROADCAST_SEND_CHANGE_NAME".equals(i.getAction())) renamed = i;
        assertTrue(renamed.getBooleanExtra("STATE", false));
        assertEquals(A, renamed.getStringExtra("MAC"));
    }

    @Test
    public void tappingRecordConnectsOrOpensThePack() throws Exception {
        Battery a = pack("JHB-A", A, 520, 100, 800);
        // A is off, so after 10 s its record shows state 3; once A is on, a first tap on the row
        // connects it (state 2) and a second opens MainControlActivity with tag 0.
        a.on = false;
        ConnectTypeActivity hub = hub("1", "JHB-A," + A + ";");
        passTime(10);
        assertEquals(3, hub.mDevices.get(0).getState());
        a.on = true;
        ((View) stateOf(hub, 0).getParent()).performClick();
        AppRun.idle();
        assertEquals(2, hub.mDevices.get(0).getState());
        ((View) stateOf(hub, 0).getParent()).performClick();
        assertEquals(A, hub.nowSelectDevice.getAddress());
        Activity pack = AppRun.next(hub);
        assertTrue(pack instanceof MainControlActivity);
        assertEquals(0, pack.getIntent().getIntExtra("tag", -1));
    }

    @Test
    public void scanKeepsPacksByNameOrMarker() throws Exception {
        ConnectTypeActivity hub = hub("1", "");
        // JHB-A is kept by its name with an empty record, and BMS-7 by the marker in its Battery
        // scan record; the phone-named device is dropped, so B comes second.
        advertise("JHB-A", A, new byte[31]);
        advertise("BMS-7", B, Battery.create("BMS-7", B).scanRecord());
        advertise("Phone", "11:22:33:44:55:03", new byte[31]);
        assertEquals(2, hub.searchBle.size());
        assertEquals(B, hub.searchBle.get(1).getAddress());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() {
        // The adapter is off before the hub opens; confirming the hint switches it on, and the hub
        // then registers an LE scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectTypeActivity hub = hub("1", "");
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lanya_weikai), ((TextView) hint.findViewById(R.id.tvContent)).getText().toString());
        hint.findViewById(R.id.confirm_btn).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void renamedPackReconnectsWhenListReopens() throws Exception {
        Battery a = pack("JHB-A", A, 520, 100, 800);
        ConnectTypeActivity hub = hub("1", "JHB-A," + A + ";");
        // With the change-name flag set, A's loss of power leaves its record in state 3; after A
        // is back, reopening the list lets the hub reconnect, clear the flag and send the "NAME:?"
        // frame.
        hub.mDevices.get(0).setChangeName(true);
        a.powerOff();
        AppRun.idle();
        assertEquals(3, hub.mDevices.get(0).getState());
        a.on = true;
        AppRun.click(hub, R.id.llParallel);
        AppRun.next(hub);
        for (int i = 0; i < 100 && hub.isReconnect; i++) Thread.sleep(50); // the hub reconnects after 1 s on its own thread
        AppRun.idle();
        assertEquals(2, hub.mDevices.get(0).getState());
        assertFalse(hub.mDevices.get(0).isChangeName());
        assertTrue(a.received.contains("NAME:?"));
    }

    @Test
    public void bluetoothOffMarksLinkedPacksDisconnected() {
        pack("JHB-A", A, 520, 100, 800);
        ConnectTypeActivity hub = hub("1", "JHB-A," + A + ";");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // Sends the adapter's off broadcast as the system would; the hub then marks A state 3,
        // drops its link and shows a dialog.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppRun.idle();
        assertEquals(3, hub.mDevices.get(0).getState());
        assertNull(hub.bleCombination.get(A));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backClosesHub() {
        ConnectTypeActivity hub = hub("1", "");
        // The left image acts as back; tapping it finishes the hub.
        AppRun.click(hub, R.id.img_left);
        assertTrue(hub.isFinishing());
    }
}
