/*
 * Robolectric tests for the live tab of a cloud device and its cloud firmware upgrade. They reuse
 * the static helpers of WIFIMainControlActivityTest: givenDevice builds the signed-in account and
 * pack, and open walks to the control screen and waits for the first poll. until and awaitFrame
 * pump the main looper while cloud replies and the poll timer run on other threads. A
 * ServerStandIn on a temporary folder records identity and state uploads keyed by serial, records
 * mails, and serves firmware by security code. Each test sets pack registers first, opens the
 * screen, then acts on the live tab found with live.
 */
package bluetooth.wifiActivity;

import static bluetooth.wifiActivity.WIFIMainControlActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;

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
import java.nio.file.Files;
import java.util.Collections;

import alterio.MainActivity;
import bluetooth.NEWBLE.HistoryActivity;
import server.ServerStandIn;
import support.AppRun;

/** The live tab of a cloud device (jobs G9-G16) and its cloud upgrade (I1-I4). */
@RunWith(RobolectricTestRunner.class)
public class WIFILiveDataActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started before each test and stopped after it; tests read its things, thingInfos and mails
     * records and add firmware to it by code.
     */
    ServerStandIn server;

    @Before
    public void device() throws Exception {
        // givenDevice makes a new pack, so the serial must be written after it; the upload tests
        // look devices up by that serial.
        givenDevice();
        pack.set(87, 0x534E, 0x3132, 0x3334, 0x3536, 0x3738, 0); // SN12345678
        server = ServerStandIn.start(folder.newFolder());
    }

    @After
    public void stop() {
        server.stop();
        MobileChannel.getInstance().clearListeners();
        AppRun.stopPolling();
    }

    /**
     * Finds the live tab among the tabs the control screen hosts.
     */
    static Activity live(WIFIMainControlActivity w) {
        return tab(w, "LiveDataActivity");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void liveValuesOfThePackComeThroughTheCloud() throws Exception {
        pack.set(64, 65); // MOS 25 ℃
        Activity live = live(open());
        assertEquals("53.2V", text(live, R.id.tvDYValue));
        assertEquals("10.0A", text(live, R.id.tvDLValue));
        assertEquals("100.0Ah", text(live, R.id.tvRLValue));
        assertEquals("16", text(live, R.id.tvDianChiMaxNumber));
        assertEquals("2", text(live, R.id.tvTemperMaxNumber));
        assertEquals(live.getString(R.string.linsuan_tieli), text(live, R.id.tvdianchileixing));
        assertTrue(text(live, R.id.tvSNCode).endsWith("SN12345678"));
        assertEquals("25℃", text(live, R.id.tvMOSWenDu));
    }

    @Test
    public void noSocReadingShowsDashesAndAForceStartShowsItsCountdown() throws Exception {
        // Per the test name, 0xFFFF in register 42 means no charge reading, and the value in
        // register 0xD7 brings up the AreaCountDownWindow.
        pack.set(42, 0xFFFF);
        pack.set(0xD7, 30);
        Activity live = live(open());
        assertEquals("--", text(live, R.id.tvNowValue));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof bluetooth.view.AreaCountDownWindow));
    }

    @Test
    public void identityIsUploadedOnceAndStateAtMostEveryThreeMinutes() throws Exception {
        open();
        // Both uploads come from network threads, so until pumps the looper while waiting for
        // them.
        until(() -> server.things.containsKey("SN12345678") && server.thingInfos.containsKey("SN12345678"), "uploads");
        JSONObject thing = server.things.get("SN12345678");
        assertEquals("packA", thing.getString("name"));
        assertEquals(1, thing.getIntValue("type"));
        Thread.sleep(300); // a second run-data reply (home asks too) may have sent one more before the first was answered
        // Draining the looper now runs any reply that came in during the pause, so nothing from
        // the first round is left once the records are cleared.
        later(0);
        server.things.clear();
        server.thingInfos.clear();
        // received is cleared under the pack's lock, the same lock until holds while it reads the
        // list.
        synchronized (pack) { pack.received.clear(); }
        DemoApplication.getInstance().StartSendDataByIotIdTimeOut(iotId, "D2030000007ED649"); // the next run-data read
        awaitFrame("D2030000007E");
        Thread.sleep(300);
        // The identity was already sent and this read falls within three minutes of the last state
        // upload, so nothing new may appear.
        assertTrue(server.things.isEmpty() && server.thingInfos.isEmpty());
    }

    @Test
    public void fourGDeviceOpensAs4gAndIsSavedAsType2() throws Exception {
        // The 4G product key makes the device open as 4g. givenDevice built a new pack, so the
        // serial is written again.
        givenDevice("a1tL1peZPEG");
        pack.set(87, 0x534E, 0x3132, 0x3334, 0x3536, 0x3738, 0);
        assertEquals("4g", open().getDevicetype());
        until(() -> server.things.containsKey("SN12345678"), "upload");
        assertEquals(2, server.things.get("SN12345678").getIntValue("type"));
    }

    @Test
    public void chemistryIsAskedOnFirstViewAndThePickedPresetIsWritten() throws Exception {
        // An empty saved chemistry makes the screen ask; the screen saves the value type as soon
        // as it asks, before anything is picked.
        DemoApplication.getInstance().saveValueBySharedPreferences(iotId + "//type", "");
        pack.set(137, 1); // the pack says NCM
        open();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof alterio.myView.ChangedianchiTypeDailog);
        assertEquals("type", DemoApplication.getInstance().getValueBySharedPreferences(iotId + "//type"));
        ask.findViewById(R.id.rbTypeLFP).performClick();
        ask.findViewById(R.id.tvTypeConfirm).performClick();
        // Picking LFP writes a preset, so the test waits for the write frame and then checks two
        // registers the preset sets.
        awaitFrame("D210008A001A");
        assertEquals(3550, pack.get(139));
        assertEquals(3600, pack.get(140));
    }

    @Test
    public void historyReplyOpensTheAlarms() throws Exception {
        pack.set(58, 0x0101); // two alarms
        WIFIMainControlActivity w = open();
        live(w).findViewById(R.id.tvHistory).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // peekNextStartedActivity leaves the intent in place, so AppRun.next can still take it
        // once the history screen is confirmed.
        until(() -> shadowOf(w).peekNextStartedActivity() != null
                && shadowOf(w).peekNextStartedActivity().getComponent().getClassName().equals(HistoryActivity.class.getName()), "history opened");
        assertFalse(loading.isShowing());
        HistoryActivity h = (HistoryActivity) AppRun.next(w);
        ListView rows = h.findViewById(R.id.listview);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(h.getString(R.string.alarm_dianya_guogao1), rows.getAdapter().getItem(0));
    }

    @Test
    public void unansweredHistoryReadEndsTheWaitAfterFiveSeconds() throws Exception {
        Activity live = live(open());
        // With the pack silent, the history read gets no answer, and only the five-second wait can
        // close the loading dialog.
        pack.on = false;
        live.findViewById(R.id.tvHistory).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        later(5);
        assertFalse(loading.isShowing());
    }

    @Test
    public void backLinksReturnToTheCloudHome() throws Exception {
        WIFIMainControlActivity w = open();
        live(w).findViewById(R.id.tvBackList).performClick();
        Intent back = shadowOf(w).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Both flags are expected exactly, so an existing home screen on the stack is brought back
        // instead of a new one being stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        assertTrue(live(w).isFinishing());
    }

    @Test
    public void liveDataIsMailedAsASheet() throws Exception {
        Activity live = live(open());
        live.findViewById(R.id.tvSendEmail).performClick();
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.etEmail)).setText("ann@example.com");
        mail.findViewById(R.id.confirm_btn).performClick();
        until(() -> !server.mails.isEmpty(), "mail");
        assertTrue(server.mails.get(0).toString().contains("ann@example.com"));
        until(() -> live.getString(R.string.fasong_chenggong).equals(ShadowToast.getTextOfLatestToast()), "sent toast");
    }

    /** Looks the firmware up by code on the live tab; returns the offer window. */
    Dialog lookUp(Activity live, String code) throws Exception {
        live.findViewById(R.id.llOTA).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.etCode)).setText(code);
        ask.findViewById(R.id.confirm_btn).performClick();
        // The wait ends on the offer window or on any toast, so a caller must reset toasts first
        // or a stale toast ends it at once. On an unknown code the returned dialog is just
        // whichever was shown last.
        until(() -> ShadowDialog.getLatestDialog() instanceof bluetooth.view.AreaWIFIFirmwareWindow
                || ShadowToast.getTextOfLatestToast() != null, "answer");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firmwareFoundBySecurityCodeShowsVersionAndSizeUnknownCodeIsSaid() throws Exception {
        File bin = folder.newFile("fw.bin");
        // 1572864 bytes is 1.5 × 1048576, which the offer window shows as 1.50MB.
        Files.write(bin.toPath(), new byte[1572864]);
        server.addFirmware("CODE1", "V2.0", bin);
        Activity live = live(open());
        Dialog offer = lookUp(live, "CODE1");
        assertEquals("V2.0", ((TextView) offer.findViewById(R.id.tvVersions)).getText().toString());
        assertTrue(((TextView) offer.findViewById(R.id.tvSize)).getText().toString().contains("1.50MB"));
        offer.dismiss();
        ShadowToast.reset();
        lookUp(live, "NOPE");
        // An unknown code is reported as a toast that joins the code 404 and the lookup's message
        // with " : ".
        assertEquals("404 : No firmware for this security code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmedUpgradeAsksTheCloudAndShowsProgressAndResult() throws Exception {
        File bin = folder.newFile("fw.bin");
        Files.write(bin.toPath(), new byte[2048]);
        server.addFirmware("CODE1", "V2.0", bin);
        WIFIMainControlActivity w = open();
        Activity live = live(w);
        lookUp(live, "CODE1").findViewById(R.id.confirm_btn).performClick();
        // Confirming the offer sets the device property Dev_Mcu_Ota_Request to JSON text naming
        // the version and a download URL that ends in the firmware's code.
        until(() -> cloud.property(iotId, "Dev_Mcu_Ota_Request") != null, "OTA request");
        JSONObject request = JSONObject.parseObject((String) cloud.property(iotId, "Dev_Mcu_Ota_Request"));
        assertEquals("V2.0", request.getString("Versions"));
        assertTrue(request.getString("FileUrl").endsWith("firmware/file/CODE1"));
        // The wake lock is held while the upgrade runs.
        assertTrue(w.getWakeLock().isHeld());
        until(() -> "恭喜你，升级成功！".equals(ShadowToast.getTextOfLatestToast()), "success");
        assertEquals("升级中：50%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvLoadingMsg)).getText().toString());
        ShadowToast.reset();
        Dialog offer = lookUp(live, "CODE1");
        server.stop(); // the module's fetch fails
        offer.findViewById(R.id.confirm_btn).performClick();
        until(() -> "下载失败！ConnectException".equals(ShadowToast.getTextOfLatestToast()), "failure");
        // After the failed fetch the device's Dev_Mcu_Ota_State property reads 4, the value the
        // failure left behind.
        assertEquals(4, cloud.property(iotId, "Dev_Mcu_Ota_State"));
    }

    @Test
    public void pidAskedOverTheCloudIsShown() throws Exception {
        pack.pid = "P1234";
        Activity live = live(open());
        // The PID reaches the tab asynchronously over the cloud, so the label is awaited rather
        // than read at once.
        until(() -> "PID:P1234".equals(text(live, R.id.tvPID)), "PID");
        assertEquals(View.VISIBLE, live.findViewById(R.id.llPID).getVisibility());
    }

    @Test
    public void unfinishedUpgradeFoundOnOpenOffersToResume() throws Exception {
        // A Dev_Mcu_Ota_State of 3, posted by the device before opening, makes the screen offer to
        // resume; confirming opens the code-entry dialog.
        cloud.postPropertiesFromDevice(iotId, Collections.singletonMap("Dev_Mcu_Ota_State", 3));
        open();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(hint.getContext().getString(R.string.dangqian_shebei_shengji_wei_wancheng), ((TextView) hint.findViewById(R.id.tvContent)).getText().toString());
        confirm();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.etCode) != null);
    }
}
