/*
 * Robolectric tests that open a cloud device's control screen, switch to its settings tab and
 * check what the tab shows and writes. device() seeds pack registers before any test opens the
 * screen, and starts a server on a fresh temporary folder. stop() undoes this afterwards. The
 * pack, time and frame helpers come from the static import of WIFIMainControlActivityTest.
 * settings() opens the screen, gives the control password if the screen asks for it, and returns
 * the tab. page() and text() read the tab's pages, and confirmWrite() confirms a write, then waits
 * first for the written frame and then for the read-back poll.
 */
package bluetooth.wifiActivity;

import static bluetooth.wifiActivity.WIFIMainControlActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.data.DataAnalysisHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import alterio.HomeFragment;
import bluetooth.view.CustomSpinner;
import server.ServerStandIn;
import support.AppRun;

/** The settings tab of a cloud device (jobs H1-H8, I6). */
@RunWith(RobolectricTestRunner.class)
public class WIFISetValueActivityTest {
    /**
     * JUnit creates a new directory for each test and deletes it afterwards, so each server starts
     * with empty storage.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ServerStandIn server;
    /**
     * Set by settings(); tests read the password state and the read timer from it.
     */
    WIFIMainControlActivity w;

    @Before
    public void device() throws Exception {
        givenDevice();
        pack.set(87, 0x534E, 0x3132, 0x3334, 0x3536, 0x3738, 0); // SN12345678
        // Register 165 takes the fourteenth value (1) and register 166 the fifteenth (1), so the
        // charge and discharge switches start on.
        pack.set(152, 95, 0, 40, 0, 100, 0, 20, 0, 0, 0, 15, 3400, 30, 1, 1, 550, 110); // 152..168: charge and discharge on
        // Each test gets its own subfolder, so no server state carries over between tests.
        server = ServerStandIn.start(folder.newFolder());
    }

    @After
    public void stop() {
        // Stops the server, then clears channel listeners and polling, so the next test's screen
        // does not react to this test's leftovers.
        server.stop();
        MobileChannel.getInstance().clearListeners();
        AppRun.stopPolling();
    }

    /** Opens the device, gives the control password on tab 2 and opens the tab. */
    WIFISetValueActivity settings() throws Exception {
        w = open();
        AppRun.click(w, R.id.rlItem2);
        // The password is entered only when the first click left the screen on view 1 with no
        // checked password. With the default password in the discharge test the tab opens
        // directly, so no password is entered and isCheckedPwd stays false.
        if (!w.isCheckedPwd() && w.getNowShowViewNumber() == 1) password("654321");
        // The second click switches to the tab once the password is accepted.
        AppRun.click(w, R.id.rlItem2);
        return (WIFISetValueActivity) tab(w, "SetValueActivity");
    }

    static View page(WIFISetValueActivity s, int n) {
        // Looks up the field named "view" plus n by reflection, for n from 1 to 5 as the tests
        // use. A renamed field fails when the test runs, not when it compiles.
        return ReflectionHelpers.getField(s, "view" + n);
    }

    static String text(View page, int id) {
        // The id must name a TextView on that page, or the cast throws.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Confirms the write window, lets the pack answer and the poll read back. */
    void confirmWrite(String frame) throws Exception {
        // Clears under the pack's monitor, so awaitFrame can only match frames sent after this
        // point.
        synchronized (pack) { pack.received.clear(); }
        confirm();
        awaitFrame(frame);
        // Three units later the paused poll resumes; the read frame awaited next shows the screen
        // is reading the pack again.
        later(3);
        awaitFrame("D20300800070");
    }

    @Test
    public void pagesFollowThePacksSettings() throws Exception {
        // Register 144 holds 0xFFFF, which the page shows as "--" (see below).
        pack.set(144, 0xFFFF);
        pack.set(0xCF, 1, 20); // balancer on, 2.0 A
        WIFISetValueActivity s = settings();
        assertEquals("3.650V", text(page(s, 1), R.id.tvDanGuoV1));
        assertEquals("2.500V", text(page(s, 1), R.id.tvDanQianV1));
        assertEquals("100.0AH", text(page(s, 2), R.id.tvERongV2));
        assertEquals(s.getString(R.string.linsuan_tieli), text(page(s, 2), R.id.tvDianLeiV2));
        assertEquals("55℃", text(page(s, 4), R.id.tvChongGaoV4));
        assertEquals("--", text(page(s, 1), R.id.tvZongGuoV1)); // 0xFFFF: no value
        assertEquals("2.0A", text(page(s, 3), R.id.tvJunHengDianLiu3V3));
    }

    @Test
    public void chargingSwitchedOffReachesThePackAndIsConfirmed() throws Exception {
        WIFISetValueActivity s = settings();
        // The tag is TRUE because register 165 was set to 1 in device().
        assertEquals(Boolean.TRUE, page(s, 5).findViewById(R.id.imgChongSwitch).getTag());
        page(s, 5).findViewById(R.id.imgChongSwitch).performClick();
        confirmWrite("D20600A50000");
        assertEquals(0, pack.get(165));
        // The tag only flips after the success toast, so the toast is awaited before checking it.
        // A non-null read timer shows that polling restarted.
        until(() -> s.getString(R.string.shezhi_chenggong).equals(ShadowToast.getTextOfLatestToast()), "confirmed");
        assertEquals(Boolean.FALSE, page(s, 5).findViewById(R.id.imgChongSwitch).getTag());
        assertNotNull(w.getTimerReadData());
    }

    @Test
    public void dischargingOnPage3AsksThePasswordOnce() throws Exception {
        pack.set(201, 0x3132, 0x3334, 0x3536); // default password: tab opens without it
        WIFISetValueActivity s = settings();
        // The tab opened without a password, so the discharge switch on page 3 is the first thing
        // to ask for one. After the write the password stays checked.
        assertFalse(w.isCheckedPwd());
        page(s, 3).findViewById(R.id.imgFangSwitch3).performClick();
        password("123456");
        confirmWrite("D20600A60000");
        assertEquals(0, pack.get(166));
        assertTrue(w.isCheckedPwd());
    }

    @Test
    public void heatingAndForceStartAreWritten() throws Exception {
        WIFISetValueActivity s = settings();
        page(s, 5).findViewById(R.id.imgJiaReSwitch).performClick();
        confirmWrite("D20600D80001");
        assertEquals(1, pack.get(0xD8));
        assertTrue(DataAnalysisHelper.Companion.getDeviceStateMap().get(iotId).getCalefaction());
        // Register 0xD7 is first set to 90, so the write of 0 is a visible change.
        pack.set(0xD7, 90);
        page(s, 5).findViewById(R.id.tvQiangQi).performClick();
        confirmWrite("D20600D70000");
        assertEquals(0, pack.get(0xD7));
    }

    @Test
    public void communicationModeAndProtocolAreWrittenTogether() throws Exception {
        WIFISetValueActivity s = settings();
        ((CustomSpinner) page(s, 5).findViewById(R.id.spiCommunicationMode)).setSelection(1);
        ((CustomSpinner) page(s, 5).findViewById(R.id.spiProtocolType)).setSelection(2);
        page(s, 5).findViewById(R.id.tvSetType).performClick();
        confirmWrite("D21000D10002");
        assertEquals(1, pack.get(0xD1));
        assertEquals(2, pack.get(0xD2));
        until(() -> s.getString(R.string.shezhi_chenggong).equals(ShadowToast.getTextOfLatestToast()), "confirmed");
    }

    @Test
    public void aProtocolPickKeepsTheCommunicationModeThePackHas() throws Exception {
        pack.set(0xD1, 1, 0); // CAN, no protocol
        WIFISetValueActivity s = settings();
        // Waits until the pack's mode (CAN) is shown, so the protocol picked next is written
        // together with that mode and not a default.
        until(() -> "CAN".equals(text(page(s, 5), R.id.communicationMode_text)), "the pack's mode shown");
        page(s, 5).findViewById(R.id.protocolType_image).performClick();
        // The picker opens as a popup window; it is the latest popup the application has shown.
        ListView protocols = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_list_view);
        protocols.performItemClick(null, 3, 3); // SOFAR
        // This frame is the same as in the spinner test although the protocol differs, so the
        // values are checked on the pack registers below.
        confirmWrite("D21000D10002");
        assertEquals(1, pack.get(0xD1));
        // The list position picked (3) arrives unchanged as the protocol value, and register 0xD1
        // keeps 1.
        assertEquals(3, pack.get(0xD2));
    }

    @Test
    public void unansweredWriteTimesOutAndPollingResumes() throws Exception {
        WIFISetValueActivity s = settings();
        // The pack stops answering, so the write gets no reply.
        pack.on = false;
        page(s, 5).findViewById(R.id.imgFangSwitch).performClick();
        confirm();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // While the write is pending the read timer is gone, so polling is paused.
        assertNull(w.getTimerReadData());
        // After fifteen units the loading dialog is closed and a timeout toast replaces it.
        later(15);
        assertFalse(loading.isShowing());
        assertEquals(s.getString(R.string.chongxing_chaoshi), ShadowToast.getTextOfLatestToast());
        later(1);
        // One unit later polling restarts.
        assertNotNull(w.getTimerReadData());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void renameGoesToTheCloudTheServerAndTheLiveTab() throws Exception {
        WIFISetValueActivity s = settings();
        AppRun.click(s, R.id.tvTitle5);
        // Page 5's buttons are only on screen once the pager has scrolled to page 5, which the
        // tvTitle5 click starts.
        later(1); // the pager scrolls to the page
        assertTrue(AppRun.onScreen(w, page(s, 5).findViewById(R.id.tvChangeName)));
        ((EditText) page(s, 5).findViewById(R.id.etChangeName)).setText("packB");
        page(s, 5).findViewById(R.id.tvChangeName).performClick();
        // The rename reaches three places: the current device's nickname in HomeFragment, the live
        // tab's title and the server record.
        until(() -> "packB".equals(HomeFragment.Companion.getInstance().getNowCkDeviceInfoBean().getNickName()), "renamed");
        assertEquals(s.getString(R.string.xiugai_mingcheng_chenggong), ShadowToast.getTextOfLatestToast());
        assertEquals("packB", ((TextView) tab(w, "LiveDataActivity").findViewById(R.id.tvBLEName)).getText().toString());
        // The server stores the device under the serial written to register 87 in device().
        until(() -> server.things.containsKey("SN12345678") && "packB".equals(server.things.get("SN12345678").getString("name")), "saved");
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void upgradeButtonAsksForTheSecurityCode() throws Exception {
        WIFISetValueActivity s = settings();
        AppRun.click(s, R.id.tvTitle5);
        later(1);
        assertTrue(AppRun.onScreen(w, page(s, 5).findViewById(R.id.tvUpgrade)));
        Dialog before = ShadowDialog.getLatestDialog();
        page(s, 5).findViewById(R.id.rlVersions).performClick(); // no upgrade pending: nothing
        // Same instance means no new dialog was shown.
        assertSame(before, ShadowDialog.getLatestDialog());
        page(s, 5).findViewById(R.id.tvUpgrade).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.etCode));
    }
}
