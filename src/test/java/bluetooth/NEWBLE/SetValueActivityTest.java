/*
 * Holds the settings tab tests and their shared helpers. pack builds a 16-cell pack with a full
 * settings block, and openSettings reaches SetValueActivity from the hub with the control
 * password. enter, text and page reach the five pager pages by reflection. Because the control
 * screen polls on a java.util.Timer thread, run advances the main looper in 100 ms steps with a
 * short real sleep between them, so timer sends and main-looper handling interleave. A test writes
 * through a field or switch, confirms any dialog, then checks the pack's register, its received
 * frames or the page text after the next poll.
 */
package bluetooth.NEWBLE;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import battery.Battery;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class SetValueActivityTest {
    static final String MAC = "C8:47:8C:00:00:02";
    /**
     * Typed into the password dialog by openSettings, and used as the old password when changing
     * it.
     */
    static final String PWD = "654321";

    /** A 16-cell pack with its settings, password 654321 in registers 201-203. */
    static Battery pack() {
        Battery b = Battery.create("JHB-16S", MAC);
        // Two characters per register, high byte first: 0x3635, 0x3433, 0x3231 spell 654321.
        b.set(201, 0x3635, 0x3433, 0x3231);
        for (int i = 0; i < 16; i++) b.set(i, 3300);
        // set returns the pack, so the calls chain.
        b.set(32, 65, 65).set(40, 528, 30000, 500).set(49, 16, 2);
        b.set(128, 1000, 3200, 50, 80, 90, 35, 30, 31, 32, 0, 300);   // 128..138
        // 140 holds the cell over-voltage that page 1 shows as 3.650V and that d3 rewrites.
        b.set(140, 3650, 0, 2500, 0, 584, 0, 400, 0, 31000, 0, 29000); // 140..150
        b.set(152, 95, 0, 40, 0, 100, 0, 20, 0, 0, 0, 15, 3400, 30, 1, 1, 550, 110); // 152..168
        return b;
    }

    /** Opens the pack from the hub, taps tab 2 and gives the control password. */
    static SetValueActivity openSettings(Battery b) throws Exception {
        // Stores connect type "0", the single mode, before the hub starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferencesInfo", Context.MODE_PRIVATE).edit()
                .putString("CONNECT_TYPE", "0").commit();
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ConnectTypeActivity hub = AppRun.start(ConnectTypeActivity.class, new Intent());
        // Every registered LE scan callback receives the pack's scan record, so the next line
        // finds it in searchBle at index 0.
        for (android.bluetooth.BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
            cb.onLeScan(adapter.getRemoteDevice(b.address), -50, b.scanRecord());
        hub.nowSelectDevice = hub.searchBle.get(0);
        // Selecting the device and adding it to the combination directly skips the list screen;
        // settle gives the hub time to start the control screen.
        hub.setBleCombination(b.address, true);
        settle();
        MainControlActivity mca = (MainControlActivity) AppRun.next(hub);
        settle();
        AppRun.click(mca, R.id.rlItem2);
        Dialog d = ShadowDialog.getLatestDialog();
        // Types PWD only when the latest dialog is showing and has a password field.
        if (d != null && d.isShowing() && d.findViewById(R.id.etPwd) != null) {
            ((EditText) d.findViewById(R.id.etPwd)).setText(PWD);
            d.findViewById(R.id.confirm_btn).performClick();
        }
        // Counts the frames so far, so the wait below only looks at frames sent after the password
        // step.
        int sent = b.received.size();
        // Up to 300 steps of 0.1 s, 30 s simulated, until a settings read goes out; if none does,
        // the method still returns.
        for (int i = 0; i < 300 && b.received.subList(sent, b.received.size()).stream().noneMatch(f -> f.startsWith("D20300800029")); i++) run(0.1);
        settle(); // the tab shows the settings block from the next poll's reply
        // Null when the settings tab was never opened, as with a wrong password.
        return (SetValueActivity) mca.getMactivityManager().getActivity("SetValueActivity");
    }

    /** The view of page n (1-5), as the pager holds it. */
    static View page(SetValueActivity s, int n) throws Exception {
        // Reads the private field named view plus n, so n must be 1 to 5.
        java.lang.reflect.Field f = SetValueActivity.class.getDeclaredField("view" + n);
        f.setAccessible(true);
        return (View) f.get(s);
    }

    static void settle() throws InterruptedException {
        run(1);
    }

    @After
    public void tearDown() {
        AppRun.stopPolling();
        Battery.clear();
    }

    /** Advances the main looper by the given seconds, letting the polling timer's thread send. */
    static void run(double seconds) throws InterruptedException {
        // seconds times 10 gives the number of 100 ms steps: run(7.5) makes 75 steps, run(0.1)
        // one, and 0 none.
        for (int i = 0; i < seconds * 10; i++) {
            // Moves the main looper's clock on by 100 ms, running what becomes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10); // the pack screen polls on a java.util.Timer thread: give it time to send
            // Idles again to run what the timer thread posted during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static SetValueActivity open(Battery b) throws Exception {
        SetValueActivity s = openSettings(b);
        // Clearing received leaves only frames the test itself causes, which lets d19 assert that
        // none went out.
        b.received.clear();
        return s;
    }

    /** Shows page n (1-5) by its title, types text into the field and taps its set button. */
    static void enter(SetValueActivity s, int n, int edit, int button, String text) throws Exception {
        // Tapping the page title first moves the pager to that page.
        s.findViewById(titles[n - 1]).performClick();
        AppRun.idle();
        ((EditText) page(s, n).findViewById(edit)).setText(text);
        page(s, n).findViewById(button).performClick();
        AppRun.idle();
    }

    /**
     * Indexed by n - 1, matching page numbers 1 to 5.
     */
    static final int[] titles = {R.id.tvTitle1, R.id.tvTitle2, R.id.tvTitle3, R.id.tvTitle4, R.id.tvTitle5};

    static String text(SetValueActivity s, int n, int id) throws Exception {
        return ((TextView) page(s, n).findViewById(id)).getText().toString();
    }

    static String toast() {
        // Null when no toast was shown.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** Confirms the latest dialog (AreaAddWindowHint / CheckPwdDialog). */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        AppRun.idle();
    }

    static int imageRes(View v) {
        // The resource id the image's drawable came from, which tells the open and closed switch
        // images apart.
        return shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static boolean sent(Battery b, String prefix) {
        // Looks at every frame since the last clear.
        for (String f : b.received) if (f.startsWith(prefix)) return true;
        return false;
    }

    /**
     * Runs with native graphics on a 480 by 800 dp screen, so the pager's scroll gives real
     * positions for the onScreen check.
     */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void d1_titlesPageThroughAndOpenReadsMode() throws Exception {
        Battery b = pack();
        SetValueActivity s = openSettings(b);
        // Opening the tab must send this read.
        assertTrue(sent(b, "D20300D10002"));
        AppRun.click(s, R.id.tvTitle3);
        // Title 3 selects pager index 2 and turns white.
        assertEquals(2, ((android.support.v4.view.ViewPager) s.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(s.getResources().getColor(R.color.color_white), ((TextView) s.findViewById(R.id.tvTitle3)).getCurrentTextColor());
        run(1); // the pager scrolls to the page
        assertTrue(AppRun.onScreen(MainControlActivity.Companion.getInstance(), page(s, 3).findViewById(R.id.tvCaiDanS3)));
    }

    @Test
    public void d2_page1ShowsLimits() throws Exception {
        SetValueActivity s = openSettings(pack());
        // Register 140's 3650 is shown with three decimals, as 3.650V.
        assertEquals("3.650V", text(s, 1, R.id.tvDanGuoV1));
        assertEquals("2.500V", text(s, 1, R.id.tvDanQianV1));
        assertEquals("58.4V", text(s, 1, R.id.tvZongGuoV1));
        assertEquals("100.00A", text(s, 1, R.id.tvChongGuoV1));
    }

    @Test
    public void d3_writeCellOverVoltage() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        enter(s, 1, R.id.tvDanGuoE1, R.id.tvDanGuoS1, "3.7");
        // 3.7 V is written as 3700, and run(4) lets the next poll bring it back to the page.
        assertEquals(3700, b.get(140));
        run(4);
        assertEquals("3.700V", text(s, 1, R.id.tvDanGuoV1));
    }

    @Test
    public void d4_page2ShowsCapacity() throws Exception {
        SetValueActivity s = openSettings(pack());
        // 1000 in register 128 shows as 100.0AH and 550 in 0xA7 as 55.0%; the chemistry name shown
        // goes with 0 in register 137, which d7 changes.
        assertEquals("100.0AH", text(s, 2, R.id.tvERongV2));
        assertEquals("3.200V", text(s, 2, R.id.tvDanJiV2));
        assertEquals("55.0%", text(s, 2, R.id.tvSOCV2));
        assertEquals(s.getString(R.string.linsuan_tieli), text(s, 2, R.id.tvDianLeiV2));
    }

    @Test
    public void d5_writeRatedCapacity() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        enter(s, 2, R.id.tvERongE2, R.id.tvERongS2, "120");
        // 120 Ah is written in tenths, as 1200.
        assertEquals(1200, b.get(128));
    }

    @Test
    public void d7_chemistryPresetWritesBlock() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle2);
        // Tapping the chemistry value opens a menu; picking row 1 writes the whole preset block,
        // checked at 137, 139 and 143.
        page(s, 2).findViewById(R.id.tvDianLeiV2).performClick();
        AppRun.idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        android.widget.ListView list = menu.findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppRun.idle();
        assertEquals(1, b.get(137));
        assertEquals(4100, b.get(139));
        assertEquals(656, b.get(143));
    }

    @Test
    public void d8_actualCapacityShownAndWritten() throws Exception {
        Battery b = pack();
        // The actual capacity spans two registers, high word first: 0x0001 and 0x86A0 make 100000,
        // shown as 100.0AH.
        b.set(0x10B, 0x0001, 0x86A0);
        SetValueActivity s = open(b);
        run(2);
        assertEquals("100.0AH", text(s, 2, R.id.tvsjijiromgliang));
        enter(s, 2, R.id.tvshijirongliangE2, R.id.tvshijirongliangS2, "150");
        run(1);
        // 150 Ah comes back as 150000 once the two words are joined.
        assertEquals(150000, (b.get(0x10B) << 16) | b.get(0x10C));
        assertEquals(s.getString(R.string.shezhi_chenggong), toast());
        assertEquals("150.0AH", text(s, 2, R.id.tvsjijiromgliang));
    }

    @Test
    public void d9_page3BandsShownAndWritten() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        assertEquals("80", text(s, 3, R.id.tvCaiDan1V3));
        // A first-band temperature of 3 is written to 0x86 unscaled.
        enter(s, 3, R.id.tvCaiWen1E3, R.id.tvCaiWen1S3, "3");
        assertEquals(3, b.get(0x86));
    }

    @Test
    public void d10_balancerSwitchAndCurrent() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        enter(s, 3, R.id.tvJunHengDianLiu3E3, R.id.tvJunHengDianLiu3S3, "1.5");
        // 1.5 A becomes 15, and the switch tap then sets 0xCF to 1.
        assertEquals(15, b.get(0xD0));
        page(s, 3).findViewById(R.id.imgJunHengKaiGuan3).performClick();
        AppRun.idle();
        assertEquals(1, b.get(0xCF));
    }

    @Test
    public void d11_page4TemperaturesShownAndWritten() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        // Temperatures are stored 40 higher: 95 in 0x98 shows as 55℃ and 40 in 0x9A as 0℃, and an
        // entry of 50 is written as 90.
        assertEquals("55℃", text(s, 4, R.id.tvChongGaoV4));
        assertEquals("0℃", text(s, 4, R.id.tvChongDiV4));
        enter(s, 4, R.id.tvChongGaoE4, R.id.tvChongGaoS4, "50");
        assertEquals(90, b.get(0x98));
    }

    @Test
    public void d12_protocolAndModeWrittenAfterConfirm() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        ((TextView) page(s, 5).findViewById(R.id.protocolType_text)).setText("GOODWE");
        ((TextView) page(s, 5).findViewById(R.id.communicationMode_text)).setText("CAN");
        // Both texts are set directly, then the set button and its confirm dialog send them;
        // GOODWE is written as 1 and CAN as 5.
        page(s, 5).findViewById(R.id.tvSetType).performClick();
        AppRun.idle();
        confirm();
        assertEquals(1, b.get(0xD1));
        assertEquals(5, b.get(0xD2));
        run(5);
        assertEquals(s.getString(R.string.shezhi_chenggong), toast());
    }

    @Test
    public void d13_chargeSwitchOff() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        page(s, 5).findViewById(R.id.imgChongSwitch).performClick();
        AppRun.idle();
        confirm();
        // Confirming moves register 165 from the pack's 1 to 0, and after the next poll the switch
        // shows closed.
        assertEquals(0, b.get(165));
        run(4);
        assertEquals(R.drawable.img_switch_close, imageRes(page(s, 5).findViewById(R.id.imgChongSwitch)));
    }

    @Test
    public void d14_dischargeSwitchOff() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        page(s, 5).findViewById(R.id.imgFangSwitch).performClick();
        AppRun.idle();
        confirm();
        assertEquals(0, b.get(166));
        run(4);
        assertEquals(R.drawable.img_switch_close, imageRes(page(s, 5).findViewById(R.id.imgFangSwitch)));
        // The discharge switch on page 3 shows the same register closed.
        assertEquals(R.drawable.img_switch_close, imageRes(page(s, 3).findViewById(R.id.imgFangSwitch3)));
    }

    @Test
    public void d15_heatingOn() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        page(s, 5).findViewById(R.id.imgJiaReSwitch).performClick();
        AppRun.idle();
        confirm();
        assertEquals(1, b.get(0xD8));
        run(2);
        assertEquals(R.drawable.img_switch_open, imageRes(page(s, 5).findViewById(R.id.imgJiaReSwitch)));
        assertEquals(s.getString(R.string.shezhi_chenggong), toast());
    }

    @Test
    public void d16_forceStartShowsCountdown() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        page(s, 5).findViewById(R.id.tvQiangQi).performClick();
        AppRun.idle();
        confirm();
        // The start write goes out with value 0; the test then sets 0xD7 to 60 on the pack, and
        // after two seconds the countdown window shows.
        assertTrue(sent(b, "D20600D70000"));
        b.set(0xD7, 60);
        run(2);
        assertTrue(s.areaCountDownWindow.isShowing());
    }

    @Test
    public void d17_restartSendsF0AndClosesPack() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        page(s, 5).findViewById(R.id.llChongQi).performClick();
        AppRun.idle();
        confirm();
        // Restart writes 1 to 0xF0 and finishes the control screen.
        assertEquals(1, b.get(0xF0));
        assertTrue(MainControlActivity.Companion.getInstance().isFinishing());
    }

    @Test
    public void d18_clearCounters() throws Exception {
        Battery b = pack();
        b.set(0xF2, 5);
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        page(s, 5).findViewById(R.id.llGuiLing).performClick();
        AppRun.idle();
        confirm();
        // Clearing sets 0xF2 from 5 back to 0 and shows the success toast.
        assertEquals(0, b.get(0xF2));
        assertEquals(s.getString(R.string.shezhi_chenggong), toast());
    }

    @Test
    public void d19_factoryResetNotOpen() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        page(s, 5).findViewById(R.id.llHuiFu).performClick();
        AppRun.idle();
        assertEquals(s.getString(R.string.ci_gongneng_zhanwei_kaifang),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        // Factory reset only shows a not-open hint and sends nothing.
        assertTrue(b.received.isEmpty());
    }

    @Test
    public void d20_changePassword() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        page(s, 5).findViewById(R.id.llMiMa).performClick();
        AppRun.idle();
        // Change password opens SetPwdActivity, and after its confirm register 201 holds 0x3131,
        // the new password's first two characters "11".
        SetPwdActivity p = (SetPwdActivity) AppRun.next(s);
        ((EditText) p.findViewById(R.id.etOldPwd)).setText(PWD);
        ((EditText) p.findViewById(R.id.etNewPwd)).setText("111222");
        ((EditText) p.findViewById(R.id.etNewPwd2)).setText("111222");
        AppRun.click(p, R.id.btnConfirm);
        run(1);
        assertEquals(0x3131, b.get(201));
        assertTrue(p.isFinishing());
    }

    @Test
    public void d21_renamePack() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        ((EditText) page(s, 5).findViewById(R.id.etChangeName)).setText("MyPack");
        page(s, 5).findViewById(R.id.tvChangeName).performClick();
        run(1);
        // The pack's name becomes MyPack and the rename toast shows.
        assertEquals("MyPack", b.name);
        assertEquals(s.getString(R.string.xiugai_mingcheng_chenggong), toast());
    }

    @Test
    public void d22_historyOpensHistoryScreen() throws Exception {
        Battery b = pack();
        b.set(58, 0x0101); // two alarms
        SetValueActivity s = open(b);
        AppRun.click(s, R.id.tvTitle5);
        page(s, 5).findViewById(R.id.tvHistory).performClick();
        run(1);
        // History must send this read; the two alarms in register 58 give two rows, the first with
        // alarm_dianya_guogao1's text.
        assertTrue(sent(b, "D2030100007F"));
        HistoryActivity h = (HistoryActivity) AppRun.next(MainControlActivity.Companion.getInstance());
        android.widget.ListView rows = h.findViewById(R.id.listview);
        assertEquals(View.GONE, h.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(s.getString(R.string.alarm_dianya_guogao1), rows.getAdapter().getItem(0));
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void d23_writeShowsLoadingThenVerifies() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        enter(s, 1, R.id.tvYaChaE1, R.id.tvYaChaS1, "0.2");
        // The loading dialog shows from the write until the read-back within four seconds confirms
        // it.
        assertTrue(s.loadingDialog.isShowing());
        run(4);
        assertFalse(s.loadingDialog.isShowing());
        assertEquals(s.getString(R.string.shezhi_chenggong), toast());
    }

    @Test
    public void d24_followUpReadsKeepPagesFresh() throws Exception {
        Battery b = pack();
        openSettings(b);
        // Each of these reads must have gone out by the time the settings tab is open.
        for (String read : new String[]{"D20300C90003", "D203003E0009", "D20300CC0005", "D20300D70001", "D20300D80001", "8103010B0002"})
            assertTrue(read, sent(b, read));
    }
}
