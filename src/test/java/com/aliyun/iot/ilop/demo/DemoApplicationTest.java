/*
 * Tests the application's shared cloud handling: timed command sending with resends, debounced
 * offline reports, unbind pushes, reassembly of reply frames pushed in pieces, property reads,
 * area and language defaults, and the Bluetooth permission check. start() resets the cloud and
 * packs through HomeFragmentTest.fresh() and registers an EventBus subscriber that collects every
 * WIFIMessageInfo. stop() unregisters it and clears channel listeners. broadcasts() and run() read
 * what the application sent out and what it decoded, and push() feeds raw hex to it as a cloud
 * property message.
 */
package com.aliyun.iot.ilop.demo;

import static alterio.HomeFragmentTest.cloud;
import static alterio.HomeFragmentTest.device;
import static alterio.HomeFragmentTest.later;
import static alterio.HomeFragmentTest.packs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.smartIPandeInfo.data.WIFIMessageInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import alterio.HomeFragmentTest;
import battery.Battery;

/** The app's shared cloud services (J1-J12) through the cloud and battery stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DemoApplicationTest {
    /**
     * Collects every WIFIMessageInfo posted on the default EventBus, in posting order, so tests
     * can index into got. The default bus lives for the whole process, so it must be unregistered
     * after each test.
     */
    public static class Events {
        public final List<WIFIMessageInfo> got = new ArrayList<>();

        @Subscribe
        public void on(WIFIMessageInfo m) {
            got.add(m);
        }
    }

    DemoApplication app;
    Events events = new Events();

    @Before
    public void start() {
        HomeFragmentTest.fresh();
        app = DemoApplication.getInstance();
        EventBus.getDefault().register(events);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(events);
        MobileChannel.getInstance().clearListeners();
    }

    List<String> broadcasts(String action) {
        // Returns the DEVICE_ID extra of each matching broadcast, in sending order, or an empty
        // list when there is none.
        List<String> ids = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) ids.add(i.getStringExtra("DEVICE_ID"));
        }
        return ids;
    }

    @Test
    public void commandIsResentAt5And10SecondsThenTimesOutAndANewCommandTakesTheSlot() {
        String a = device("packA", 528, 10, 800, 1000);
        String b = device("packB", 530, 12, 700, 500);
        // The command is sent with its CRC appended, as a pack expects.
        String read = "D2030000007E" + BaseVolume.getCRC("D2030000007E");
        app.StartSendDataByIotIdTimeOut(a, read);
        later(0);
        assertEquals(Collections.singletonList(read), packs.get(a).received);
        // 528 was passed to device() for packA, and the first reply already placed it at register
        // 40.
        assertEquals(528, run(a, 40));
        // The command goes out at 0, is resent at 5 and at 10, and at 15 it times out with no
        // fourth send and a timeout broadcast for a.
        later(5);
        assertEquals(2, packs.get(a).received.size());
        later(5);
        assertEquals(3, packs.get(a).received.size());
        assertTrue(broadcasts("COMMAND_SEND_TIMEOUT").isEmpty());
        later(5);
        assertEquals(Collections.singletonList(a), broadcasts("COMMAND_SEND_TIMEOUT"));

        // The second command for a is sent once (3 to 4 frames). b's command then takes the slot:
        // it is sent and resent twice (3 frames) and times out, so b is the second broadcast id.
        app.StartSendDataByIotIdTimeOut(a, read);
        app.StartSendDataByIotIdTimeOut(b, read);
        later(15);
        assertEquals(4, packs.get(a).received.size()); // sent once, its retries given up to b
        assertEquals(3, packs.get(b).received.size());
        assertEquals(b, broadcasts("COMMAND_SEND_TIMEOUT").get(1));
    }

    @Test
    public void offlineIsReportedAfterTenSecondsUnlessTheDeviceComesBack() {
        String a = device("packA", 528, 10, 800, 1000);
        // Status 3 marks the device offline; the offline event only comes after ten seconds.
        cloud.setDeviceStatus(a, 3);
        later(9);
        assertTrue(events.got.isEmpty());
        // The device comes back after nine seconds: the online event (param 1) is posted right
        // away and the offline one that was pending is never posted.
        cloud.setDeviceStatus(a, 1);
        later(0);
        assertEquals(1, events.got.get(0).getIParam());
        later(20);
        assertEquals(1, events.got.size()); // the stale offline report was dropped

        // Two offline reports at 0 and 5 and an online report at 8 still leave only the online
        // event; neither offline report fires later.
        cloud.setDeviceStatus(a, 3);
        later(5);
        cloud.setDeviceStatus(a, 3);
        later(3);
        cloud.setDeviceStatus(a, 1);
        later(20);
        assertEquals(1, events.got.get(events.got.size() - 1).getIParam()); // no older offline overrides it
        assertEquals(2, events.got.size());
        // An offline status held for ten seconds is now reported: code 0xF000, param 3, blParam
        // false.
        cloud.setDeviceStatus(a, 3);
        later(10);
        assertEquals(0xF000, events.got.get(2).getICode());
        assertEquals(3, events.got.get(2).getIParam());
        assertFalse(events.got.get(2).getBlParam());
    }

    @Test
    public void unbindPushIsTurnedIntoAnEvent() {
        String a = device("packA", 528, 10, 800, 1000);
        java.util.Map<String, Object> p = new java.util.HashMap<>();
        p.put("iotId", a);
        // The unbind push carries only the iotId; the event repeats it with code 0xF200.
        cloud.call("/uc/unbindAccountAndDev", p);
        later(0);
        assertEquals(0xF200, events.got.get(0).getICode());
        assertEquals(a, events.got.get(0).getStrIotID());
        assertFalse(events.got.get(0).getBlParam());
    }

    @Test
    public void replyFramesAreReassembledAcrossPushesAndBadBytesSkipped() {
        String a = device("packA", 528, 10, 800, 1000);
        Battery pack = packs.get(a);
        String body = "D203FC";
        // The reply body holds 126 registers, each as four hex characters, taken from the pack, so
        // the decoded values can be compared with it.
        for (int r = 0; r < 126; r++) body += String.format("%04X", pack.get(r));
        String frame = body + BaseVolume.getCRC(body);
        String bad = "D2030400010002FFFF"; // wrong CRC
        // Two stray characters and a frame with a bad CRC come first, and only the first 100
        // characters of the good frame; nothing is decoded yet, so register 40 still reads 0.
        push(a, "00" + bad + frame.substring(0, 100));
        assertEquals(0, run(a, 40));
        push(a, frame.substring(100, frame.length() - 6));
        // Once the last piece arrives the whole frame decodes, register 40 reads 528, and exactly
        // one data broadcast is sent.
        push(a, frame.substring(frame.length() - 6)); // a last piece shorter than 8 characters
        assertEquals(528, run(a, 40));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "BROADCAST_BMS_ALI_DATA_00TO7E".equals(i.getAction())).count());
    }

    static int run(String iotId, int register) {
        // Reads one register of the decoded read-run content; a device with no state entry throws
        // here.
        return DataAnalysisHelper.Companion.getDeviceStateMap().get(iotId).getContentByteArrayByReadRun().get(register);
    }

    void push(String iotId, String hex) {
        // Wraps the hex as the WIFI_Band item of a property push for that device, the form push()
        // uses to feed reply frames.
        MobileChannel.getInstance().deliverDownstream("/thing/properties",
                "{\"iotId\":\"" + iotId + "\",\"items\":{\"WIFI_Band\":{\"value\":\"" + hex + "\",\"time\":1}}}");
    }

    @Test
    public void propertyReadReportsTheMcuOtaState() {
        String a = device("packA", 528, 10, 800, 1000);
        java.util.Map<String, Object> items = new java.util.HashMap<>();
        items.put("Dev_Mcu_Ota_State", 2);
        // The device reports its MCU OTA state first; the events this causes are cleared, so only
        // the result of getProperties is checked.
        cloud.postPropertiesFromDevice(a, items);
        later(0);
        events.got.clear();
        app.getProperties(a);
        later(0);
        assertEquals(62976, events.got.get(0).getICode());
        assertEquals(2, events.got.get(0).getIParam());
    }

    @Test
    public void defaultCountryIsChinaAndLanguageFollowsTheLocale() {
        // With nothing stored, the area preference already holds the default; under the default
        // test locale the language is "en".
        assertEquals("中国大陆", app.getValueBySharedPreferences("SELECT_AREA_INFO"));
        assertEquals("en", app.getLanguage());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleGivesCn() {
        assertEquals("cn", app.getLanguage());
    }

    @Test
    public void missingBluetoothConnectIsToldAndGrantedPasses() {
        // Without BLUETOOTH_CONNECT the check returns false and shows a toast; once the shadow
        // grants it, the check returns true.
        assertFalse(app.checkBluetoothConnectPermission());
        assertEquals(app.getString(R.string.queshao_quanxian_tishi2), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(app.checkBluetoothConnectPermission());
    }
}
