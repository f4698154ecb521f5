/*
 * Covers the rules behind settings writes, using the helpers of SetValueActivityTest. Each page's
 * entry is scaled into the register form the asserts pin down, and empty or out-of-range entries
 * never send a write. The control password guards the tab, and with the default password it also
 * guards each write. A read-back that differs from the entry is reported, and a write with no
 * reply times out and restarts polling. Every test opens the settings tab on a fresh pack through
 * open, which clears the pack's received frames first.
 */
package bluetooth.NEWBLE;

import static bluetooth.NEWBLE.SetValueActivityTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;

import com.aliyun.iot.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import battery.Battery;
import support.AppRun;

/** The rules the settings writes rest on: scaling per page, the password gate, the read-back check, the time-out. */
@RunWith(RobolectricTestRunner.class)
public class SetValueActivityRulesTest {

    @After
    public void tearDown() {
        AppRun.stopPolling();
        Battery.clear();
    }

    @Test
    public void eachPageScalesAsItShows() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        enter(s, 1, R.id.tvZongGuoE1, R.id.tvZongGuoS1, "58.8");
        enter(s, 1, R.id.tvChongGuoE1, R.id.tvChongGuoS1, "100");
        enter(s, 1, R.id.tvFangGuoE1, R.id.tvFangGuoS1, "120");
        enter(s, 2, R.id.tvSOCE2, R.id.tvSOCS2, "60");
        enter(s, 3, R.id.tvJunHengDianCha3E3, R.id.tvJunHengDianCha3S3, "0.25");
        enter(s, 4, R.id.tvChongDiE4, R.id.tvChongDiS4, "-10");
        enter(s, 4, R.id.tvWenChaE4, R.id.tvWenChaS4, "5");
        // The asserts trace the scaling: 58.8 V becomes 588, SOC 60 % becomes 600 and 0.25 becomes
        // 250. 100 A charge becomes 29000 and 120 A discharge 31200, tenths of an amp below and
        // above 30000. -10 ℃ becomes 30, so 40 is added.
        assertEquals(588, b.get(0x90));
        assertEquals(29000, b.get(0x94));
        assertEquals(31200, b.get(0x96));
        assertEquals(600, b.get(0xA7));
        assertEquals(250, b.get(0xA4));
        assertEquals(30, b.get(0x9A));
        assertEquals(5, b.get(0xA2));
        // After the next poll the pages show the written values back in their own units.
        run(4);
        assertEquals("58.8V", text(s, 1, R.id.tvZongGuoV1));
        assertEquals("-10℃", text(s, 4, R.id.tvChongDiV4));
        // Fractions are kept: 55.5 % becomes 555.
        enter(s, 2, R.id.tvSOCE2, R.id.tvSOCS2, "55.5");
        assertEquals(555, b.get(0xA7));
    }

    @Test
    public void emptyOrOutOfRangeEntriesAreRefused() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        enter(s, 1, R.id.tvDanGuoE1, R.id.tvDanGuoS1, "");
        // An empty entry opens no loading dialog, 70 on the cell field and 101 on SOC are refused
        // with their toasts, and no D206 frame goes out.
        assertFalse(s.loadingDialog.isShowing());
        enter(s, 1, R.id.tvDanGuoE1, R.id.tvDanGuoS1, "70");
        assertEquals(s.getString(R.string.shezhi_wuxiao), toast());
        enter(s, 2, R.id.tvSOCE2, R.id.tvSOCS2, "101");
        assertEquals(s.getString(R.string.qing_shuru) + ":0~100", toast());
        assertFalse(sent(b, "D206"));
    }

    @Test
    public void wrongPasswordKeepsSettingsClosed() throws Exception {
        Battery b = pack();
        // Registers 201-203 now spell "999999" under the two-per-register packing, so the 654321
        // that openSettings types does not match.
        b.set(201, 0x3939, 0x3939, 0x3939);
        // No settings activity is created, so openSettings gives null.
        assertNull(openSettings(b));
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.btv_mima_cuowu), toast());
    }

    @Test
    public void defaultPasswordOpensTabButEachWriteAsks() throws Exception {
        Battery b = pack();
        // 0x3132, 0x3334, 0x3536 spell "123456"; with it the tab opens, but each write asks again
        // and only 123456 lets it through.
        b.set(201, 0x3132, 0x3334, 0x3536);
        SetValueActivity s = open(b);
        enter(s, 1, R.id.tvDanGuoE1, R.id.tvDanGuoS1, "3.6");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etPwd)).setText("000000");
        confirm();
        assertFalse(sent(b, "D206"));
        ((EditText) d.findViewById(R.id.etPwd)).setText("123456");
        confirm();
        assertEquals(3600, b.get(140));
    }

    @Test
    public void readBackMismatchReportsFailure() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        MainControlActivity.Companion.getInstance().startSendTimer(false); // no poll on its own thread between write and reset
        Thread.sleep(50);
        enter(s, 1, R.id.tvDanGuoE1, R.id.tvDanGuoS1, "3.7");
        // Resetting register 140 after the write makes the next read-back differ from the 3.7
        // entered.
        b.set(140, 3650);
        run(4);
        assertFalse(s.loadingDialog.isShowing());
        assertEquals(s.getString(R.string.chongxing_chaoshi), toast());
        // The page keeps the pack's value, not the entry.
        assertEquals("3.650V", text(s, 1, R.id.tvDanGuoV1));
    }

    @Test
    public void noReplyTimesOutAfterEightSecondsAndPollingResumes() throws Exception {
        Battery b = pack();
        SetValueActivity s = open(b);
        // With the MAC gone from the hub's combination, the test expects the write to go
        // unanswered.
        ConnectTypeActivity.getInstance().bleCombination.remove(b.address);
        enter(s, 1, R.id.tvDanGuoE1, R.id.tvDanGuoS1, "3.7");
        // At 7.5 s the loading dialog still shows and polling is paused; two seconds later it has
        // timed out and the read timer is back.
        run(7.5);
        assertTrue(s.loadingDialog.isShowing());
        assertNull(MainControlActivity.Companion.getInstance().getTimerReadData());
        run(2);
        assertFalse(s.loadingDialog.isShowing());
        assertEquals(s.getString(R.string.chongxing_chaoshi), toast());
        assertNotNull(MainControlActivity.Companion.getInstance().getTimerReadData());
    }
}
