/*
 * Feeds hand-built D203 replies and a D206 echo to DataAnalysisHelper.analysisPressValueByCan
 * under Robolectric. It then checks the per-address state in the static device map and the action
 * of the last broadcast. The byte count (82, 4 or 2) and the static D7 flag decide which block a
 * reply is read as.
 */
package com.inuker.bluetooth.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** J4: a reply frame becomes the pack's state, kept per address, and a broadcast naming the pack. */
@RunWith(RobolectricTestRunner.class)
public class ReplyDecodingTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private Application app;
    private DataAnalysisHelper helper;

    @Before
    public void setUp() {
        // initDataInfo runs before getInstance. The D7 flag is reset here because it is static,
        // and a test that sets it would otherwise steer the next one.
        app = RuntimeEnvironment.getApplication();
        DataAnalysisHelper.Companion.initDataInfo(app, app);
        helper = DataAnalysisHelper.Companion.getInstance(app);
        DataAnalysisHelper.Companion.setD7(false);
    }

    /** A D203 reply: head, byte count, the registers as 4 hex digits each, CRC. */
    static String reply(int... registers) {
        StringBuilder body = new StringBuilder();
        for (int r : registers) body.append(String.format("%04X", r));
        String frame = "D203" + String.format("%02X", registers.length * 2) + body;
        return frame + BaseVolume.getCRC(frame);
    }

    private Intent lastBroadcast() {
        // Holds every broadcast sent in this test; get throws when none was sent.
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void settingsReplyFillsTheSettingsBlockOfThatPack() {
        // 41 registers give a byte count of 52 (82), which is the settings reply; indexes 0 and 9
        // come back at the same places in the settings list.
        int[] regs = new int[41];
        regs[0] = 2000; // rated capacity, 0.1 Ah
        regs[9] = 1;    // chemistry: NCM
        helper.analysisPressValueByCan(MAC, reply(regs));

        List<Integer> set = DataAnalysisHelper.Companion.getDeviceStateMap().get(MAC).getContentByteArrayByReadSet();
        assertEquals(2000, set.get(0).intValue());
        assertEquals(1, set.get(9).intValue());
        assertEquals(BaseVolume.BROADCAST_RECVPIPE_TYPE_SETINFO, lastBroadcast().getAction());
        assertEquals(MAC, lastBroadcast().getStringExtra(BaseVolume.BLE_MAC));
    }

    @Test
    public void type04BodyIsModeAndProtocolOnlyWhenBothHighBytesAreZero() {
        // Two registers give a byte count of 04; the high bytes of 0001 and 0005 are both 00, so
        // the body is read as mode and protocol.
        helper.analysisPressValueByCan(MAC, reply(0x0001, 0x0005));
        assertEquals(BaseVolume.BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE, lastBroadcast().getAction());

        // Same length, but the high bytes 18 and 06 are not zero, so the body is read as a product
        // date.
        helper.analysisPressValueByCan(MAC, reply(0x1805, 0x0600));
        assertEquals(BaseVolume.BROADCAST_READ_COMMUNICATION_PRODUCT_DATE, lastBroadcast().getAction());
    }

    @Test
    public void type02IsForceStartOrHeatingByTheD7Flag() {
        // One register gives a byte count of 02; with D7 set, 0x000A lands in forceStart as 10.
        DataAnalysisHelper.Companion.setD7(true);
        helper.analysisPressValueByCan(MAC, reply(0x000A));
        assertEquals(10, DataAnalysisHelper.Companion.getDeviceStateMap().get(MAC).forceStart);
        assertEquals(BaseVolume.BROADCAST_READ_FORCESTART, lastBroadcast().getAction());

        DataAnalysisHelper.Companion.setD7(false);
        helper.analysisPressValueByCan(MAC, reply(0x0001));
        // With D7 clear, 1 turns calefaction on and 2 turns it off.
        assertTrue(DataAnalysisHelper.Companion.getDeviceStateMap().get(MAC).getCalefaction());
        helper.analysisPressValueByCan(MAC, reply(0x0002));
        assertFalse(DataAnalysisHelper.Companion.getDeviceStateMap().get(MAC).getCalefaction());
        assertEquals(BaseVolume.BROADCAST_READ_CALEFACTION, lastBroadcast().getAction());
    }

    @Test
    public void writeEchoSetsTheRegisterAndAlwaysRaisesTheWriteBroadcast() {
        // Head D206, register 00D1, value 0001. The broadcast carries D1 under the key D206 and
        // the value as text.
        String echo = "D20600D10001";
        helper.analysisPressValueByCan(MAC, echo + BaseVolume.getCRC(echo));
        assertEquals(1, DataAnalysisHelper.Companion.getDeviceStateMap().get(MAC).strCommunicationMode);
        Intent write = lastBroadcast();
        assertEquals(BaseVolume.BROADCAST_BMS_WRITE_DATA, write.getAction());
        assertEquals("D1", write.getCharSequenceExtra("D206").toString());
        assertEquals("0001", write.getStringExtra(BaseVolume.BROADCAST_BMS_WRITE_DATA_VALUE));
    }

    @Test
    public void eachAddressKeepsItsOwnStateAndShortFramesAreIgnored() {
        int[] first = new int[41];
        first[0] = 100;
        int[] second = new int[41];
        second[0] = 200;
        helper.analysisPressValueByCan(MAC, reply(first));
        helper.analysisPressValueByCan("AA:BB:CC:DD:EE:02", reply(second));
        assertEquals(100, DataAnalysisHelper.Companion.getDeviceStateMap().get(MAC).getContentByteArrayByReadSet().get(0).intValue());

        int before = Shadows.shadowOf(app).getBroadcastIntents().size();
        // This frame has a head and a byte count of 7C (124), but no registers and no CRC, so no
        // broadcast may follow.
        helper.analysisPressValueByCan(MAC, "D2037C");
        assertEquals(before, Shadows.shadowOf(app).getBroadcastIntents().size());
    }
}
