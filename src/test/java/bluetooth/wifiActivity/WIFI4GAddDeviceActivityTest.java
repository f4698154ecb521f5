package bluetooth.wifiActivity;

import static alterio.HomeFragmentTest.cloud;
import static alterio.HomeFragmentTest.home;
import static alterio.HomeFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.iot.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alterio.HomeFragment;
import alterio.HomeFragmentTest;
import alterio.network.ConfigResultActivity;
import alterio.zxing.CaptureActivity;
import support.AppRun;

/** Adding a 4G device by its ID (F28) and scanning the ID (F29). */
@RunWith(RobolectricTestRunner.class)
public class WIFI4GAddDeviceActivityTest {
    /**
     * home is the launched home screen and add is the add-by-ID screen reached from it; openAdd
     * sets both again before every test.
     */
    Activity home, add;

    @Before
    public void openAdd() throws Exception {
        HomeFragmentTest.fresh();
        home = home("1");
        AppRun.click(home, R.id.imgAddDevice);
        Activity list = AppRun.next(home);
        AppRun.click(list, R.id.imgAdd);
        Activity mode = AppRun.next(list);
        ((android.view.ViewGroup) ((android.view.ViewGroup) mode.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        add = AppRun.next(mode);
    }

    @After
    public void dropListeners() {
        // MobileChannel is a singleton, so its listeners and the AppRun poll would otherwise carry
        // over into the next test.
        MobileChannel.getInstance().clearListeners();
        AppRun.stopPolling();
    }

    Intent bind(String id) {
        ((EditText) add.findViewById(R.id.etDeviceID)).setText(id);
        AppRun.click(add, R.id.btnAddStep);
        // getNextStartedActivity consumes the recorded intent, so each call sees only what this
        // tap started; it is null when the screen refused the input.
        return shadowOf(add).getNextStartedActivity();
    }

    @Test
    public void boundByIdTheDeviceShowsAsBoundAndJoinsTheList() throws Exception {
        String iotId = cloud.registerDevice("a1tL1peZPEG", "860000000003");
        Intent result = bind("860000000003");
        assertTrue(result.getBooleanExtra("isBindSuccess", false));
        assertEquals(iotId, result.getStringExtra("strIotId"));
        assertEquals("4g", result.getStringExtra("deviceType"));
        assertTrue(add.isFinishing());
        // The add screen only records the intent it started, so the result page is started here
        // from that intent.
        Activity shown = AppRun.start(ConfigResultActivity.class, result);
        assertEquals(shown.getString(R.string.alt_bind_success), text(shown, R.id.tvConfigState));
        assertEquals(iotId, HomeFragment.Companion.getInstance().getWifiDeviceInfoBeanList().get(0).getIotId());
    }

    @Test
    public void unknownOrForeignIdEndsOnTheFailurePageAndEmptyIdIsRefused() {
        AppRun.click(add, R.id.btnAddStep);
        assertEquals(add.getString(R.string.shebei_id_buneng_kong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(add).getNextStartedActivity());

        Intent result = bind("860000000404");
        assertFalse(result.getBooleanExtra("isBindSuccess", true));
        assertEquals("404", result.getStringExtra("strFailCode"));
        assertEquals("860000000404", result.getStringExtra("strDevID"));

        // A device bound to another user, u2, is refused with 403 and stays unbound for the
        // signed-in account.
        String other = cloud.registerDevice("a1tL1peZPEG", "860000000005");
        cloud.bind("u2", other, true);
        assertEquals("403", bind("860000000005").getStringExtra("strFailCode"));
        assertFalse(cloud.isBoundToSignedIn(other));
    }

    @Test
    public void scanAsksForTheCameraThenFillsTheScannedId() throws Exception {
        AppRun.click(add, R.id.imgScanQR);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // why the camera is needed
        assertNull(shadowOf(add).getNextStartedActivity());

        // Only after the camera and storage permissions are granted does the same tap open the
        // scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppRun.click(add, R.id.imgScanQR);
        Activity camera = AppRun.next(add);
        assertEquals(CaptureActivity.class, camera.getClass());
        ((CaptureActivity) camera).onScanned("860000000007"); // the camera read the label
        // Idling lets the scanned ID reach the add screen before its field is read.
        AppRun.idle();
        assertEquals("860000000007", ((EditText) add.findViewById(R.id.etDeviceID)).getText().toString());
        assertTrue(camera.isFinishing());
    }
}
