package bluetooth.NEWBLE;

import static bluetooth.NEWBLE.MainControlActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.data.DataAnalysisHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import battery.Battery;
import bluetooth.data.BluetoothRegulate;
import server.ServerStandIn;
import support.AppRun;

/** Firmware upgrades of a pack (jobs E1-E10): by security code from the live tab, .bin, bundled, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /**
     * Gives each test its own folder, so a firmware file and the server's storage go away with the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Battery b;
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // Packs and device state are static across tests, so they are cleared before a new pack is
        // made.
        Battery.clear();
        DataAnalysisHelper.Companion.getDeviceStateMap().clear();
        // A non-empty chemistry type for this MAC keeps the chemistry question from opening; the
        // live-tab tests blank it to get that dialog.
        prefs(MAC + "//type", "type");
        b = pack("123456");
        // The server is started after the pack exists and is stopped in `tearDown`, so every test
        // needs the `tmp` folder rule to be in place first.
        server = ServerStandIn.start(tmp.newFolder());
    }

    @After
    public void tearDown() {
        // Polling is stopped before the packs are cleared, so no poll runs against a pack that is
        // gone.
        AppRun.stopPolling();
        Battery.clear();
        server.stop();
    }

    private static LiveDataActivity live() {
        return LiveDataActivity.Companion.getInstance();
    }

    /** An S-record line: count, address, data, ones' complement checksum. */
    private static String s3(int addr, int first) {
        // The count byte 16 + 5 = 21 (0x15) covers 4 address bytes, 16 data bytes and the 1
        // checksum byte; the data bytes count up from `first` and wrap through `& 0xFF`.
        StringBuilder sb = new StringBuilder(String.format("%02X%08X", 16 + 5, addr));
        for (int i = 0; i < 16; i++) sb.append(String.format("%02X", (first + i) & 0xFF));
        int sum = 0;
        // Sums every byte pair written so far (count, address and data) as one value; for a sum of
        // 0x1234 the checksum is ~0x34 = 0xCB.
        for (int i = 0; i < sb.length(); i += 2) sum += Integer.parseInt(sb.substring(i, i + 2), 16);
        return "S3" + sb + String.format("%02X", ~sum & 0xFF);
    }

    /** An S19 file of a header, rows S3 lines (row bad gets a wrong checksum) and an end line. */
    private File s19(int rows, int bad) throws Exception {
        List<String> lines = new ArrayList<>();
        // The header and end lines are fixed text; only the S3 rows vary. A `bad` of -1 matches no
        // row, so every checksum stays right.
        lines.add("S00F000068656C6C6F202020202000003C");
        for (int i = 0; i < rows; i++) {
            // Each row is placed 16 bytes past the previous one, and its data starts at i * 16, so
            // row 2 carries bytes 0x20..0x2F.
            String l = s3(0x08000000 + 16 * i, i * 16);
            lines.add(i == bad ? l.substring(0, l.length() - 2) + "00" : l);
        }
        lines.add("S70508000000F2");
        File f = new File(tmp.newFolder(), "fw.s19");
        Files.write(f.toPath(), lines);
        return f;
    }

    private static List<String> s3Lines(File f) throws Exception {
        // Only S3 rows count as payload, which is what the pack is expected to keep, without the
        // header or the end line.
        return Files.readAllLines(f.toPath()).stream().filter(l -> l.startsWith("S3")).collect(Collectors.toList());
    }

    /** A .bin image as the code checks it: "APPINTEG" at 16400, the MCU version 4 bytes before. */
    private File bin() throws Exception {
        byte[] d = new byte[16600];
        // A pattern that changes across the whole image, so a packet that is lost or sent twice
        // changes the bytes the pack stores.
        for (int i = 0; i < d.length; i++) d[i] = (byte) (i * 7 + i / 256);
        // The version bytes 1, 2, 3, 4 go at 16384..16387, which is 16 bytes before the marker at
        // 16400..16407.
        System.arraycopy(new byte[]{1, 2, 3, 4}, 0, d, 16384, 4);
        System.arraycopy("APPINTEG".getBytes(StandardCharsets.US_ASCII), 0, d, 16400, 8);
        File f = new File(tmp.newFolder(), "fw.bin");
        Files.write(f.toPath(), d);
        return f;
    }

    /** Runs the main looper, moving its clock by step, until done (wall time is left to HTTP and timers). */
    private static void until(BooleanSupplier done, long stepMs) throws InterruptedException {
        // Each round idles AppRun, sleeps 10 ms of real time for network and timer threads, then
        // moves the looper clock by `stepMs`. A step of 0 runs only tasks that are already due.
        // After 500 rounds the final check fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            AppRun.idle();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
        assertTrue(done.getAsBoolean());
    }

    private static Dialog shown(int viewId) throws InterruptedException {
        // Waits until the newest dialog is showing and holds `viewId`, since an older dialog can
        // still be the latest while the next one is being built.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null, 0);
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog hint(int textId) {
        String text = live().getString(textId);
        // Searches all shown dialogs and not only the latest, because a hint can sit under a
        // dialog opened after it.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.tvContent);
            if (d.isShowing() && t != null && text.equals(t.getText().toString())) return d;
        }
        throw new AssertionError("no hint " + text);
    }

    private static void enterCode(String code) throws InterruptedException {
        // Waits for the code dialog first, because clicking before it exists would find no
        // `etCode`.
        Dialog window = shown(R.id.etCode);
        ((EditText) window.findViewById(R.id.etCode)).setText(code);
        window.findViewById(R.id.confirm_btn).performClick();
    }

    /** Taps llOTA on the live tab and enters the code; returns the firmware window once the server answered. */
    private Dialog askFirmware(String code) throws Exception {
        openPack(b);
        live().findViewById(R.id.llOTA).performClick();
        enterCode(code);
        // `tvSize` is only in the firmware window, so its appearance means the server answered the
        // code query.
        return shown(R.id.tvSize);
    }

    private List<String> a540Types(int from) {
        // Holds b's lock for the whole read because `subList` is a view of `received`; the stream
        // has to finish inside the lock. Characters 4..5 are the step byte, so a frame starting
        // "A54004" gives "04".
        synchronized (b) {
            return b.received.subList(from, b.received.size()).stream().filter(f -> f.startsWith("A540"))
                    .map(f -> f.substring(4, 6)).collect(Collectors.toList());
        }
    }

    /**
     * The pack must see steps 01, 02 and 03 first, then one 04 frame per row (30 here), and 05
     * last. The server must get a success result carrying the code and the MAC as sn.
     */
    @Test
    public void e1e2e3UpgradeByCodeRunsToTheEndAndReportsSuccess() throws Exception {
        File fw = s19(30, -1);
        server.addFirmware("CODE1", "V2.0.1", fw);
        Dialog window = askFirmware("CODE1");
        assertEquals("V2.0.1", ((TextView) window.findViewById(R.id.tvVersions)).getText().toString());
        // The size uses integer division, so any file under 2048 bytes shows as "1KB".
        assertEquals(fw.length() / 1024 + "KB", ((TextView) window.findViewById(R.id.tvSize)).getText().toString());
        // Marks where this upgrade's frames start, so frames from opening the pack are not
        // counted.
        int from = b.received.size();
        window.findViewById(R.id.confirm_btn).performClick();
        // Steps of 100 ms let timed retries and replies in the upgrade run while real time passes.
        until(() -> !server.otaResults.isEmpty(), 100);
        assertEquals(s3Lines(fw), b.s19);
        assertFalse(b.boot);
        JSONObject result = server.otaResults.get(0);
        assertTrue(result.getBooleanValue("result"));
        assertEquals("CODE1", result.getString("code"));
        assertEquals(MAC, result.getString("sn"));
        assertTrue(ShadowToast.showedToast(live().getString(R.string.shengji_jieshu)));
        List<String> steps = a540Types(from);
        assertEquals(Arrays.asList("01", "02", "03"), steps.subList(0, 3));
        assertEquals(30, steps.stream().filter("04"::equals).count());
        assertEquals("05", steps.get(steps.size() - 1));
    }

    /**
     * A code the server does not know shows the resource text followed by the server's message,
     * reports a failure, and never sends step 01 to the pack.
     */
    @Test
    public void e1e3WrongCodeShowsServerErrorAndReportsFailure() throws Exception {
        server.addFirmware("CODE1", "V2.0.1", s19(3, -1));
        openPack(b);
        live().findViewById(R.id.llOTA).performClick();
        enterCode("WRONG");
        String msg = live().getString(R.string.chaxun_gujian_shibai) + "No firmware for this security code";
        until(() -> msg.equals(ShadowToast.getTextOfLatestToast()) && !server.otaResults.isEmpty(), 0);
        assertFalse(server.otaResults.get(0).getBooleanValue("result"));
        assertTrue(b.received.stream().noneMatch(f -> f.startsWith("A54001")));
    }

    /**
     * A pack in boot mode makes the live tab show the unfinished-upgrade hint, and its confirm
     * button leads to the code entry.
     */
    @Test
    public void e4UnfinishedUpgradeHintLeadsToSecurityCode() throws Exception {
        b.boot = true;
        openPack(b);
        hint(R.string.dangqian_shebei_shengji_wei_wancheng).findViewById(R.id.confirm_btn).performClick();
        assertTrue(shown(R.id.etCode).isShowing());
    }

    @Test
    public void e5RowRefusedFourTimesOffersToLeave() throws Exception {
        // Row index 2 has a bad checksum. Rows 0 and 1 send one 04 frame each and row 2 is tried
        // four times, giving the 6 frames awaited below, while the pack keeps only the first two
        // rows.
        File fw = s19(6, 2);
        server.addFirmware("CODE1", "V2", fw);
        askFirmware("CODE1").findViewById(R.id.confirm_btn).performClick();
        until(() -> b.received.stream().filter(f -> f.startsWith("A54004")).count() >= 6, 100);
        assertEquals(s3Lines(fw).subList(0, 2), b.s19);
        Dialog fail = hint(R.string.shengji_shibai_tuichu_yemian);
        fail.findViewById(R.id.confirm_btn).performClick();
        // Confirming the failure hint closes the live tab.
        assertTrue(live().isFinishing());
    }

    @Test
    public void e6BinFileSentInPacketsUntilThePackAccepts() throws Exception {
        File fw = bin();
        server.addFirmware("BIN1", "V3", fw);
        askFirmware("BIN1").findViewById(R.id.confirm_btn).performClick();
        // Waits for this literal toast text, since no resource string is used for it.
        until(() -> ShadowToast.showedToast("升级成功！"), 50);
        byte[] sent = Files.readAllBytes(fw.toPath());
        // `copyOf` trims the pack's stored image to the file's length, so the test compares only
        // the bytes that were sent.
        assertArrayEquals(sent, Arrays.copyOf(b.image, sent.length));
        assertFalse(b.binUpgrading);
        // Exactly one frame with this prefix shows the upgrade started once and was not restarted.
        assertEquals(1, b.received.stream().filter(f -> f.startsWith("81100F01")).count());
        assertFalse(MainControlActivity.Companion.getInstance().isOTAing());
    }

    @Test
    public void e7LinkLostDuringUpgradeReconnectsAndRestarts() throws Exception {
        server.addFirmware("BIN1", "V3", bin());
        askFirmware("BIN1").findViewById(R.id.confirm_btn).performClick();
        // Cuts power only once the pack reports a binary upgrade in progress, so the loss falls
        // mid-transfer.
        until(() -> b.binUpgrading, 0);
        BluetoothRegulate link = ConnectTypeActivity.getInstance().bleCombination.get(MAC);
        b.powerOff();
        AppRun.idle();
        assertTrue(live().getLoadingDialog().isShowing());
        // A new link object under the same MAC shows that a reconnect was started rather than the
        // old link being reused.
        assertNotSame(link, ConnectTypeActivity.getInstance().bleCombination.get(MAC));
        b.on = true;
        // A second frame with this prefix means the transfer began again after the reconnect;
        // steps of 500 ms let the reconnect timers fire.
        until(() -> b.received.stream().filter(f -> f.startsWith("81100F01")).count() >= 2, 500);
        until(() -> ShadowToast.showedToast("升级成功！"), 50);
    }

    @Test
    public void e8e9BundledFirmwareFromSettingsForOldModule() throws Exception {
        // 0x020110 is shown as "2.1.16": the bytes 0x02, 0x01 and 0x10 read as 2, 1 and 16.
        b.version = 0x020110;
        // Together with the old version, the OTA characteristic makes the settings page offer the
        // firmware bundled in assets instead of asking the server.
        b.characters.add(BluetoothRegulate.CHARACTER_OTA);
        MainControlActivity mca = openPack(b);
        AppRun.click(mca, R.id.rlItem2);
        SetValueActivity s = (SetValueActivity) mca.getMactivityManager().getActivity("SetValueActivity");
        View p5 = SetValueActivityTest.page(s, 5);
        assertEquals("2.1.16" + s.getString(R.string.ke_shengji), ((TextView) p5.findViewById(R.id.tvVersions)).getText().toString());
        assertEquals(View.VISIBLE, p5.findViewById(R.id.imgRed).getVisibility());
        p5.findViewById(R.id.rlVersions).performClick();
        AppRun.idle();
        Dialog pwd = shown(R.id.etPwd);
        ((EditText) pwd.findViewById(R.id.etPwd)).setText("123456");
        pwd.findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        byte[] asset = bluetooth.circleprogress.utils.MiscUtil.getFileArrayFromAssetsByFileName("2322.bin", s);
        // Done when the pack holds as many bytes as the asset and the address sender has stopped.
        until(() -> b.image.length == asset.length && s.getSendOTAAddrThread() == null, 0);
        assertArrayEquals(asset, b.image);
        // The end toast comes only after a delay, so the clock is moved 5 s before checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowToast.showedToast(s.getString(R.string.shengji_jieshu)));
    }

    @Test
    public void e9e10VersionOpensFirmwareScreenAndUpgradeAsksCode() throws Exception {
        MainControlActivity mca = openPack(b);
        AppRun.click(mca, R.id.rlItem2);
        SetValueActivity s = (SetValueActivity) mca.getMactivityManager().getActivity("SetValueActivity");
        View p5 = SetValueActivityTest.page(s, 5);
        // The default pack version shows without the upgrade suffix, and the red dot stays hidden.
        assertEquals("3.1.11", ((TextView) p5.findViewById(R.id.tvVersions)).getText().toString());
        assertEquals(View.GONE, p5.findViewById(R.id.imgRed).getVisibility());
        p5.findViewById(R.id.rlVersions).performClick();
        OTAUPdate ota = (OTAUPdate) AppRun.next(s);
        assertEquals(b.name, ((TextView) ota.findViewById(R.id.tvBLEName)).getText().toString());
        p5.findViewById(R.id.tvUpgrade).performClick();
        assertTrue(shown(R.id.etCode).isShowing());
        // The upgrade button on the settings page goes through the same code dialog as the live
        // tab and sets the live tab's query flag.
        assertTrue(live().getChaxuntag());
    }

    // ---- rules ----

    @Test
    public void checkFrameCarriesAsciiSumOfS3LinesOnly() throws Exception {
        // The check frame must hold the sum of the characters of the S3 lines only, as 8 hex
        // digits. A last byte follows it: the low byte of the plain sum of the frame's bytes, with
        // no complement, unlike `s3`. A byte sum of 0x2F3 gives "F3".
        File fw = s19(4, -1);
        server.addFirmware("CODE1", "V2", fw);
        askFirmware("CODE1").findViewById(R.id.confirm_btn).performClick();
        until(() -> !server.otaResults.isEmpty(), 100);
        long sum = 0;
        for (String l : s3Lines(fw)) for (char c : l.toCharArray()) sum += c;
        String check = String.format("A5400208%08X00000000", sum);
        int s8 = 0;
        for (int i = 0; i < check.length(); i += 2) s8 += Integer.parseInt(check.substring(i, i + 2), 16);
        assertTrue(b.received.contains(check + String.format("%02X", s8 & 0xFF)));
        assertEquals(4, b.s19.size());
    }

    @Test
    public void silentPackGetsThreeBootRequestsThenTimeout() throws Exception {
        // With the bootloader off the pack never answers step 01.
        b.bootloader = false;
        server.addFirmware("CODE1", "V2", s19(3, -1));
        askFirmware("CODE1").findViewById(R.id.confirm_btn).performClick();
        until(() -> a540Types(0).contains("01"), 100);
        // Ten seconds of looper time is meant to cover all retries; after three requests the app
        // gives up with a toast and reports nothing to the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, a540Types(0).stream().filter("01"::equals).count());
        assertEquals(live().getString(R.string.qingqiu_huiying_bengyi), ShadowToast.getTextOfLatestToast());
        assertTrue(server.otaResults.isEmpty());
    }
}
