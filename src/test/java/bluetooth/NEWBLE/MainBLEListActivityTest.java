/*
 * Drives the pack list screen through Robolectric and reaches it the way a user does. The hub from
 * ConnectTypeActivityTest is started for a mode, its mode tile is tapped, and the list it starts
 * is taken as the next activity. Simulated packs then advertise. Each test taps rows or their
 * state icon, then reads back the adapter's SearchResult items, the hub's fields and the stored
 * preferences. The asserts show state 0 before connecting, 2 once connected and 3 after a
 * connected pack goes off.
 */
package bluetooth.NEWBLE;

import static bluetooth.NEWBLE.ConnectTypeActivityTest.advertise;
import static bluetooth.NEWBLE.ConnectTypeActivityTest.hub;
import static bluetooth.NEWBLE.ConnectTypeActivityTest.pack;
import static bluetooth.NEWBLE.ConnectTypeActivityTest.prefs;
import static bluetooth.NEWBLE.ConnectTypeActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.library.search.SearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import battery.Battery;
import support.AppRun;

/** Jobs B14-B20 of the pack list opened from the hub for the chosen mode. */
@RunWith(RobolectricTestRunner.class)
public class MainBLEListActivityTest {
    /**
     * Hub the current test opened; list() sets it, and tests read its selected device and
     * combination afterwards.
     */
    private ConnectTypeActivity hub;

    @After
    public void stopPolling() {
        // Runs after every test, so polling started by a connect does not keep sending into the
        // next test.
        AppRun.stopPolling();
    }

    @Before
    public void setUp() {
        // Battery and the device-state map are static, so a pack or state from an earlier test
        // would otherwise show up in this one.
        Battery.clear();
        DataAnalysisHelper.Companion.getDeviceStateMap().clear();
        // Grants scan and connect permissions and turns the shadow adapter on, so screens that
        // check either see them granted and enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The list for a mode already chosen before (no confirm dialog), with packs nearby advertising. */
    private MainBLEListActivity list(String mode, Battery... nearby) throws Exception {
        hub = hub(mode, "");
        // Mode "0" maps to the single tile, "1" to parallel, and any other value, such as "2", to
        // series.
        AppRun.click(hub, mode.equals("0") ? R.id.llSingleUnit : mode.equals("1") ? R.id.llParallel : R.id.llSeries);
        MainBLEListActivity list = (MainBLEListActivity) AppRun.next(hub);
        // Packs start advertising only once the list is open.
        for (Battery b : nearby) advertise(b);
        return list;
    }

    private static View row(MainBLEListActivity list, int i) {
        ListView rows = list.findViewById(R.id.listview);
        // Without this the Robolectric ListView has no child views, so getChildAt would return
        // null; it builds one view per adapter item.
        shadowOf(rows).populateItems();
        return rows.getChildAt(i);
    }

    private static SearchResult item(MainBLEListActivity list, int i) {
        // Reads the adapter's data item rather than the row view, so state and name checks do not
        // depend on layout.
        return (SearchResult) ((ListView) list.findViewById(R.id.listview)).getAdapter().getItem(i);
    }

    private static void tap(View v) {
        v.performClick();
        // Runs what the click posted to the main looper before the test looks at the result.
        AppRun.idle();
    }

    @Test
    public void titleAndCountFollowTheMode() throws Exception {
        MainBLEListActivity single = list("0");
        assertEquals(single.getString(R.string.danzu_shebei), text(single, R.id.title));
        // Single mode hides the pack count, while series mode shows it.
        assertEquals(View.GONE, single.findViewById(R.id.llNumber).getVisibility());
        MainBLEListActivity series = list("2");
        assertEquals(series.getString(R.string.chuanlian_shebei), text(series, R.id.title));
        assertEquals(View.VISIBLE, series.findViewById(R.id.llNumber).getVisibility());
    }

    @Test
    public void singleModeConnectOpensPackThenOpensItAgain() throws Exception {
        MainBLEListActivity list = list("0", pack("JHB-A", "11:22:33:44:55:01", 520, 100, 800));
        tap(row(list, 0));
        assertEquals(2, item(list, 0).getState());
        // In single mode the hub holds the chosen device and starts the control screen with tag 1.
        assertEquals("11:22:33:44:55:01", hub.nowSelectDevice.getAddress());
        Activity pack = AppRun.next(hub);
        assertTrue(pack instanceof MainControlActivity);
        assertEquals(1, pack.getIntent().getIntExtra("tag", -1));
        // A second tap on the already connected row opens the control screen from the list itself,
        // with tag 0.
        tap(row(list, 0));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(MainControlActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("tag", -1));
    }

    @Test
    public void rowIconAddsThenDropsPack() throws Exception {
        Battery a = pack("JHB-A", "11:22:33:44:55:01", 520, 100, 800);
        MainBLEListActivity list = list("1", a);
        // In parallel mode the state icon connects the pack and the count becomes 1; a second tap
        // removes it from the list, the count, the saved MAC list and the hub's combination.
        tap(row(list, 0).findViewById(R.id.imgState));
        assertEquals(2, item(list, 0).getState());
        assertEquals("1", text(list, R.id.tvNumber));
        tap(row(list, 0).findViewById(R.id.imgState));
        assertEquals(0, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals("0", text(list, R.id.tvNumber));
        assertEquals("", prefs("BLE_MAC_LIST"));
        assertTrue(hub.bleCombination.isEmpty());
    }

    @Test
    public void searchFiltersByTypedText() throws Exception {
        MainBLEListActivity list = list("1", pack("JHB-A", "11:22:33:44:55:01", 520, 100, 800),
                pack("JHB-B", "11:22:33:44:55:02", 540, 50, 600));
        ((EditText) list.findViewById(R.id.edScanSign)).setText("-B");
        tap(list.findViewById(R.id.tvSearch));
        assertEquals(1, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals("JHB-B", item(list, 0).getName());
        ((EditText) list.findViewById(R.id.edScanSign)).setText("");
        tap(list.findViewById(R.id.shuaxinlanya));
        assertEquals(2, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void seventhPackIsRefusedWithHint() throws Exception {
        Battery[] packs = new Battery[7];
        // MACs end in 00 to 06, so the seven packs are distinct.
        for (int i = 0; i < 7; i++) packs[i] = pack("JHB-" + i, "11:22:33:44:55:0" + i, 520, 100, 800);
        MainBLEListActivity list = list("1", packs);
        // Six packs connect and fill the count; the seventh tap must then be refused with the
        // limit hint.
        for (int i = 0; i < 6; i++) tap(row(list, i));
        assertEquals("6", text(list, R.id.tvNumber));
        tap(row(list, 6));
        assertEquals(list.getString(R.string.chao_shangxian),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.areaName)).getText().toString());
        // The refused pack stays at state 0 and was sent no frame at all.
        assertEquals(0, item(list, 6).getState());
        assertTrue(packs[6].received.isEmpty());
    }

    @Test
    public void rowShowsDisconnectWhenPackGoesOff() throws Exception {
        Battery a = pack("JHB-A", "11:22:33:44:55:01", 520, 100, 800);
        MainBLEListActivity list = list("1", a);
        tap(row(list, 0));
        a.powerOff();
        AppRun.idle();
        // After the drop the row stays as a record in state 3, and the saved list keeps it as
        // name, comma, MAC, semicolon.
        assertEquals(3, item(list, 0).getState());
        assertTrue(item(list, 0).isRecord());
        assertEquals("JHB-A,11:22:33:44:55:01;", prefs("BLE_MAC_LIST"));
        a.on = true;
        // With the pack on again, tapping the row reconnects it to state 2.
        tap(row(list, 0));
        assertEquals(2, item(list, 0).getState());
    }

    @Test
    public void phoneWithoutBluetoothOpensAndLeavesTheList() throws Exception {
        // The shadow adapter now reports no Bluetooth support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        hub = hub("1", "");
        AppRun.click(hub, R.id.llParallel);
        // The list is built by hand from the intent the hub started, then driven through to
        // destroyed after the unsupported-Bluetooth toast.
        ActivityController<MainBLEListActivity> list = Robolectric.buildActivity(MainBLEListActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        assertEquals(hub.getString(R.string.buzhichi_lanya), ShadowToast.getTextOfLatestToast());
        list.pause().stop().destroy();
        assertTrue(list.get().isDestroyed());
    }

    @Test
    public void backClosesList() throws Exception {
        MainBLEListActivity list = list("1");
        AppRun.click(list, R.id.imgBack);
        assertTrue(list.isFinishing());
    }
}
