package bluetooth.NEWBLE;

import static bluetooth.NEWBLE.MainControlActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.data.DataAnalysisHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import battery.Battery;
import server.ServerStandIn;
import support.AppRun;

/** The live data tab (jobs C8-C19) on a pack connected through the hub, and the rules it shows by. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataActivityTest {
    @org.junit.Rule
    public org.junit.rules.TemporaryFolder tmp = new org.junit.rules.TemporaryFolder();
    private Battery b;

    @Before
    public void setUp() {
        // The pack registry and device state are static, so they are cleared first; the chemistry
        // preference is set so the type question stays closed unless a test blanks it.
        Battery.clear();
        DataAnalysisHelper.Companion.getDeviceStateMap().clear();
        prefs(MAC + "//type", "type");
        // A password other than the default one, which c10 relies on to find the panels hidden.
        b = pack("654321");
    }

    @After
    public void tearDown() {
        AppRun.stopPolling();
        Battery.clear();
    }

    private static LiveDataActivity live() {
        return LiveDataActivity.Companion.getInstance();
    }

    private static String text(int id) {
        return ((TextView) live().findViewById(id)).getText().toString();
    }

    private static int shown(int id) {
        return live().findViewById(id).getVisibility();
    }

    @Test
    public void c8ShowsLiveValuesAlarmsCellsAndTemperatures() throws Exception {
        openPack(b);
        LiveDataActivity l = live();
        assertEquals("80.0%", text(R.id.tvNowValue));
        assertEquals("10.0A", text(R.id.tvDLValue));
        assertEquals("53.2V", text(R.id.tvDYValue));
        assertEquals("50.0Ah", text(R.id.tvRLValue));
        assertEquals("3.650v", text(R.id.tvZuiGao));
        assertEquals("1.500kw", text(R.id.tvGongLv));
        assertEquals("16", text(R.id.tvDianChiMaxNumber));
        assertEquals("2", text(R.id.tvTemperMaxNumber));
        assertEquals("2", text(R.id.tvAlarmMaxNumber));
        LinearLayout alarms = l.findViewById(R.id.llAlarmInfo);
        assertEquals(l.getString(R.string.alarm_dianya_guogao1), ((TextView) alarms.getChildAt(0)).getText().toString());
        assertEquals(l.getString(R.string.alarm_chongwen_guogao1), ((TextView) alarms.getChildAt(1)).getText().toString());
        GridView grid = l.findViewById(R.id.gridView);
        assertEquals(16, grid.getAdapter().getCount());
        // The grid's adapter builds cells on demand; cell 5 should come out red as the highest
        // value, cell 0 should not.
        TextView high = grid.getAdapter().getView(5, null, grid).findViewById(R.id.tvValue);
        TextView low = grid.getAdapter().getView(0, null, grid).findViewById(R.id.tvValue);
        assertEquals(l.getColor(R.color.color_red), high.getCurrentTextColor());
        assertNotEquals(l.getColor(R.color.color_red), low.getCurrentTextColor());
        assertEquals(l.getString(R.string.linsuan_tieli), text(R.id.tvdianchileixing));
    }

    @Test
    public void c9ShowsVersionsAndReadsCellsAbove32() throws Exception {
        // 40 cells is more than the 32 read from the first block, so cells past 32 come from
        // registers 71..78; grid index 38 maps to register 77 (3310, shown as "3.310V") and index
        // 39 to register 78.
        b.set(49, 40);
        for (int i = 16; i < 32; i++) b.set(i, 3300);
        for (int i = 0; i < 8; i++) b.set(71 + i, 3310);
        b.set(78, 3700);
        // The words at 169 feed the software version label and those at 185 the battery code
        // label.
        b.set(169, 0x5631, 0x2E32);
        b.set(185, 0x4A48, 0x4232);
        openPack(b);
        // Waits for the extra-cell read to reach the pack before checking the grid.
        await(b, "D20300470010", 1);
        assertEquals(live().getString(R.string.dianchi_bianma) + "JHB2", text(R.id.tvDianChiNumber));
        assertEquals(live().getString(R.string.ruanjian_banben) + "V1.2", text(R.id.tvAppVersion));
        GridView grid = live().findViewById(R.id.gridView);
        assertEquals(40, grid.getAdapter().getCount());
        assertEquals("3.310V", grid.getAdapter().getItem(38));
        TextView high = grid.getAdapter().getView(39, null, grid).findViewById(R.id.tvValue);
        assertEquals(live().getColor(R.color.color_red), high.getCurrentTextColor());
    }

    @Test
    public void c10PanelsHiddenUntilPasswordAccepted() throws Exception {
        MainControlActivity mca = openPack(b);
        assertEquals(View.GONE, shown(R.id.llBatteryView));
        // These reads go out even without the password; only the panels stay hidden.
        assertTrue(b.received.containsAll(java.util.Arrays.asList("D20300CC00021797", "D203003E0009F7A3", "D2030057000CE7BC")));
        AppRun.click(mca, R.id.rlItem2);
        Dialog pwd = dialog();
        ((android.widget.EditText) pwd.findViewById(R.id.etPwd)).setText("654321");
        pwd.findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
        assertEquals(View.VISIBLE, shown(R.id.llBatteryView));
    }

    @Test
    public void c10PanelsShownForDefaultPassword() throws Exception {
        Battery.clear();
        openPack(pack("123456"));
        assertEquals(View.VISIBLE, shown(R.id.llBatteryView));
        assertEquals(View.VISIBLE, shown(R.id.llAlarmView));
    }

    @Test
    public void c12c14c15ShowsSnMosTemperatureAndPid() throws Exception {
        b.pid = "P-77";
        b.set(87, 0x4A48, 0x4231, 0x3233, 0x3435);
        // Register 64 = 65 is shown as 25℃, 40 below the raw value.
        b.set(64, 65);
        openPack(b);
        assertEquals(live().getString(R.string.sn_ma) + "JHB12345", text(R.id.tvSNCode));
        assertEquals("25℃", text(R.id.tvMOSWenDu));
        assertEquals("PID:P-77", text(R.id.tvPID));
    }

    @Test
    public void c13ForceStartCountdownThenHeatingRead() throws Exception {
        b.set(204, 0x1803, 0x0F00);
        b.set(215, 100);
        openPack(b);
        await(b, "D20300D80001", 1);
        Dialog countdown = dialog();
        int left = Integer.parseInt(((TextView) countdown.findViewById(R.id.tvTime)).getText().toString());
        // The countdown starts from register 215 = 100 and may already have ticked a little by the
        // time it is read.
        assertTrue(left > 95 && left <= 100);
        // Moving only the looper clock by 3 s must take exactly 3 off the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(String.valueOf(left - 3), ((TextView) countdown.findViewById(R.id.tvTime)).getText().toString());
    }

    @Test
    public void c16AsksChemistryOnFirstConnectAndWritesPreset() throws Exception {
        prefs(MAC + "//type", "");
        openPack(b);
        Dialog ask = dialog();
        ask.findViewById(R.id.rbTypeNCM).performClick();
        ask.findViewById(R.id.tvTypeConfirm).performClick();
        AppRun.idle();
        // Choosing NCM writes a preset block to the pack; for 16 cells register 144 becomes 16 *
        // 42 = 672.
        await(b, "D210008A001A", 1);
        assertEquals(4100, b.get(139));
        assertEquals(4200, b.get(140));
        assertEquals(16 * 42, b.get(144));
        assertEquals(3000, b.get(163));
    }

    @Test
    public void c16BackOpensSettingsTab() throws Exception {
        prefs(MAC + "//type", "");
        MainControlActivity mca = openPack(b);
        // Backing out of the type question opens the settings tab with its password dialog and
        // writes no preset.
        dialog().findViewById(R.id.tvTypeBack).performClick();
        AppRun.idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.etPwd));
        assertFalse(b.received.stream().anyMatch(f -> f.startsWith("D210008A")));
        assertEquals(1, mca.getNowShowViewNumber());
    }

    @Test
    public void c17ShowsNewName() throws Exception {
        openPack(b);
        // The rename goes through the pack's live link object, kept per MAC by the hub activity.
        ConnectTypeActivity.getInstance().bleCombination.get(MAC).sendChangeName("JHB-NEW");
        AppRun.idle();
        assertEquals("JHB-NEW", text(R.id.tvBLEName));
    }

    @Test
    public void c18BackToListOrModeScreen() throws Exception {
        openPack(b);
        LiveDataActivity l = live();
        l.findViewById(R.id.tvBackType).performClick();
        Intent toHub = shadowOf(l).getNextStartedActivity();
        assertEquals(ConnectTypeActivity.class.getName(), toHub.getComponent().getClassName());
        // Exactly these two flags and no others, so the hub already on the stack is brought back
        // instead of a new one being stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, toHub.getFlags());
        l.findViewById(R.id.tvBackList).performClick();
        assertEquals(MainBLEListActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        assertTrue(l.isFinishing());
    }

    @Test
    public void c19HistoryReplyOpensTheAlarms() throws Exception {
        MainControlActivity mca = openPack(b);
        live().findViewById(R.id.tvHistory).performClick();
        Dialog loading = dialog();
        await(b, "D2030100007F", 1);
        // The history activity is started by the main control activity, not by the live tab, so
        // its started intents are watched.
        awaitTrue(() -> shadowOf(mca).peekNextStartedActivity() != null
                && shadowOf(mca).peekNextStartedActivity().getComponent().getClassName().equals(HistoryActivity.class.getName()));
        assertFalse(loading.isShowing());
        HistoryActivity h = (HistoryActivity) AppRun.next(mca);
        android.widget.ListView rows = h.findViewById(R.id.listview);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(h.getString(R.string.alarm_dianya_guogao1), rows.getAdapter().getItem(0));
    }

    @Test
    public void c11c12UploadStateThenIdentityOnce() throws Exception {
        // Only these tests need the server; the `finally` block stops it even when an assertion
        // fails.
        ServerStandIn server = ServerStandIn.start(tmp.newFolder());
        try {
            b.set(87, 0x4A48, 0x4231, 0x3233, 0x3435);
            b.set(204, 0x1803, 0x0F00);
            openPack(b);
            // The state record is keyed by the SN built from registers 87..90, and it is expected
            // before the identity record.
            awaitTrue(() -> server.thingInfos.containsKey("JHB12345"));
            assertEquals(532, server.thingInfos.get("JHB12345").getJSONArray("contentByteArrayByReadRun").getIntValue(40));
            awaitTrue(() -> server.things.containsKey("JHB12345"));
            assertEquals(MAC, server.things.get("JHB12345").getString("mac"));
            assertEquals(0, server.things.get("JHB12345").getIntValue("type"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void c11NoUploadWithInvalidSn() throws Exception {
        ServerStandIn server = ServerStandIn.start(tmp.newFolder());
        try {
            b.set(87, 0x4A21);
            b.set(204, 0x1803, 0x0F00);
            openPack(b);
            // Waits for two settings reads and three SN reads, giving an upload time to happen,
            // then checks that none did.
            await(b, READ_SET, 2);
            await(b, "D2030057000C", 3);
            assertTrue(server.things.isEmpty() && server.thingInfos.isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void c20ExportsLiveDataAsXlsxByMail() throws Exception {
        ServerStandIn server = ServerStandIn.start(tmp.newFolder());
        try {
            // 0xFFFF in register 128 must appear as "--" in the sheet and never scaled; 65535
            // times 0.1 would give the 6553.5 that is ruled out below.
            b.set(128, 0xFFFF);
            b.set(140, 3710, 0, 2710);
            openPack(b);
            live().findViewById(R.id.tvSendEmail).performClick();
            Dialog mail = dialog();
            ((android.widget.EditText) mail.findViewById(R.id.etEmail)).setText("user@example.com");
            mail.findViewById(R.id.confirm_btn).performClick();
            awaitTrue(() -> !server.mails.isEmpty());
            assertEquals("user@example.com", server.mails.get(0).getString("to"));
            String xlsx = "";
            // The xlsx is a zip, so the text of all its entries is joined and searched for cell
            // contents.
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(server.mails.get(0).getString("file"))) {
                for (java.util.zip.ZipEntry e : java.util.Collections.list(zip.entries()))
                    xlsx += new String(zip.getInputStream(e).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            assertTrue(xlsx.contains(">53.2V<") && xlsx.contains(">34.7A<") && xlsx.contains(">--<"));
            assertFalse(xlsx.contains("6553.5"));
            awaitTrue(() -> live().getString(R.string.fasong_chenggong).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop();
        }
    }

    private static void awaitTrue(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 20 ms, about 6 s of real time; unlike `until` in the firmware tests,
        // it never moves the looper clock.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppRun.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // ---- rules ----

    @Test
    public void packWithoutCellsShowsEmptyGrid() throws Exception {
        // With zero cells the count shows "0" and the grid has no items.
        b.set(49, 0);
        openPack(b);
        assertEquals("0", text(R.id.tvDianChiMaxNumber));
        assertEquals(0, ((GridView) live().findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void noReadingSocShowsDashes() throws Exception {
        // 0xFFFF marks a missing state of charge, shown as dashes instead of a number.
        b.set(42, 0xFFFF);
        openPack(b);
        assertEquals("--", text(R.id.tvNowValue));
    }

    @Test
    public void currentFactorForCellLimits371And271() throws Exception {
        // Cell limits of 3710 and 2710 change the current factor, so the same raw current shows as
        // 34.7A instead of the 10.0A seen in c8.
        b.set(140, 3710, 0, 2710);
        openPack(b);
        assertEquals("34.7A", text(R.id.tvDLValue));
    }

    @Test
    public void alarmWordsTwoToFourAndDischarge() throws Exception {
        // A raw current of 29900 is expected to show as -10.0A, a discharge.
        b.set(41, 29900);
        // Bit 0 of the second alarm word is expected to be the only alarm, shown as the charge
        // overcurrent text.
        b.set(58, 0, 0x0001, 0, 0);
        openPack(b);
        assertEquals("-10.0A", text(R.id.tvDLValue));
        assertEquals("1", text(R.id.tvAlarmMaxNumber));
        assertEquals(live().getString(R.string.alarm_chongdian_guoliu1),
                ((TextView) ((LinearLayout) live().findViewById(R.id.llAlarmInfo)).getChildAt(0)).getText().toString());
    }

    @Test
    public void presetRefusedOutsideChemistryCellRange() throws Exception {
        prefs(MAC + "//type", "");
        // Four cells lies outside the LTO preset's range, so confirming writes no preset block.
        b.set(49, 4);
        openPack(b);
        Dialog ask = dialog();
        ask.findViewById(R.id.rbTypeLTO).performClick();
        ask.findViewById(R.id.tvTypeConfirm).performClick();
        AppRun.idle();
        assertFalse(b.received.stream().anyMatch(f -> f.startsWith("D210008A")));
    }
}
