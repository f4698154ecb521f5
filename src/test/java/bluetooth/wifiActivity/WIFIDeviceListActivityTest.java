package bluetooth.wifiActivity;

import static alterio.HomeFragmentTest.cloud;
import static alterio.HomeFragmentTest.device;
import static alterio.HomeFragmentTest.home;
import static alterio.HomeFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.DemoApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alterio.HomeFragment;
import alterio.HomeFragmentTest;
import support.AppRun;

/** The cloud device list (jobs F21-F27): open, group, rename, unbind, refresh, add. */
@RunWith(RobolectricTestRunner.class)
public class WIFIDeviceListActivityTest {
    /**
     * a is the WiFi pack and b the 4G device; the list shows them as rows 0 and 1, so the tests
     * address them by position.
     */
    String a, b;
    Activity home, list;

    @Before
    public void openList() throws Exception {
        HomeFragmentTest.fresh();
        a = device("packA", 528, 10, 800, 1000);
        b = cloud.registerDevice("a1tL1peZPEG", "860000000002"); // a 4G device
        cloud.bind("u1", b, true);
        cloud.device(b).status = 1;
        home = home("1", a);
        AppRun.click(home, R.id.imgAddDevice);
        list = AppRun.next(home);
    }

    @After
    public void dropListeners() {
        MobileChannel.getInstance().clearListeners();
        AppRun.stopPolling();
    }

    /**
     * Builds a fresh row view from the adapter, so a test reaches the row's views without
     * depending on what the ListView has laid out.
     */
    View row(int position) {
        ListView lv = list.findViewById(R.id.listview);
        return lv.getAdapter().getView(position, null, lv);
    }

    /**
     * A long press on the row opens the menu dialog, the item is tapped, and the dialog that item
     * opened (rename input or delete hint) is returned after idling.
     */
    Dialog menu(int position, int item) {
        row(position).findViewById(R.id.llWIFI).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        AppRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsAccountDevicesTitledByModeAndOpensEachByItsKind() {
        assertEquals(list.getString(R.string.binglian_shebei), text(list, R.id.title));
        assertEquals(2, ((ListView) list.findViewById(R.id.listview)).getCount());
        // Row 1 is the 4G device b, so the control screen opens with devicetype 4g and
        // HomeFragment remembers b as the current device.
        row(1).findViewById(R.id.llWIFI).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(WIFIMainControlActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("4g", open.getStringExtra("devicetype"));
        assertEquals(b, HomeFragment.Companion.getInstance().getNowCkDeviceInfoBean().getIotId());
    }

    @Test
    public void stateIconAddsAndRemovesFromTheHomeGroup() {
        // The group is saved as IDs each followed by ';'. Tapping b's icon appends it after a,
        // tapping a's removes it, and the home count follows each change.
        row(1).findViewById(R.id.imgState).performClick();
        assertEquals(a + ";" + b + ";", DemoApplication.getInstance().getValueBySharedPreferences("WIFI_IOTID_LIST"));
        assertEquals("2", text(home, R.id.tvAddSum));
        row(0).findViewById(R.id.imgState).performClick();
        assertEquals(b + ";", DemoApplication.getInstance().getValueBySharedPreferences("WIFI_IOTID_LIST"));
        assertEquals("1", text(home, R.id.tvAddSum));
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_CONNECT_TYPE", ""); // no mode saved yet
        // Even with no saved mode, the icon still adds a back, and the count returns to 2.
        row(0).findViewById(R.id.imgState).performClick();
        assertEquals("2", text(home, R.id.tvAddSum));
    }

    @Test
    public void renameSetsTheNickNameInTheCloudAndReloads() {
        Dialog input = menu(0, R.id.tvMenuRename);
        ((EditText) input.findViewById(R.id.etInput)).setText("Garage");
        input.findViewById(R.id.tvInputConfirm).performClick();
        AppRun.idle();
        // The new name reaches both the account list held by HomeFragment and a freshly built row.
        assertEquals("Garage", HomeFragment.Companion.getInstance().getWifiDeviceInfoBeanList().get(0).getNickName());
        assertEquals("Garage", ((TextView) row(0).findViewById(R.id.tvName)).getText().toString());
        // an empty name is refused on the spot
        input = menu(0, R.id.tvMenuRename);
        ((EditText) input.findViewById(R.id.etInput)).setText("");
        input.findViewById(R.id.tvInputConfirm).performClick();
        AppRun.idle();
        assertEquals(list.getString(R.string.xin_mingcheng), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteUnbindsAfterConfirmationAndTheCloudRefusalIsShown() {
        // Confirming the delete hint unbinds b in the cloud, and the list drops to one row.
        menu(1, R.id.tvMenuDelete).findViewById(R.id.tvHintConfirm).performClick();
        AppRun.idle();
        assertFalse(cloud.isBoundToSignedIn(b));
        assertEquals(1, ((ListView) list.findViewById(R.id.listview)).getCount());
        // a device already gone from the account: the cloud's answer is shown
        cloud.bind("u1", b, true);
        HomeFragment.Companion.getInstance().initDeviceList();
        AppRun.idle();
        // Signing in as u9 while the list still holds u1's devices makes the cloud refuse the
        // unbind, and its message becomes the toast.
        cloud.acceptAuthCode("c9", new com.aliyun.iot.aep.sdk.login.UserInfo("u9", "", "", ""));
        cloud.signIn("c9");
        menu(1, R.id.tvMenuDelete).findViewById(R.id.tvHintConfirm).performClick();
        AppRun.idle();
        assertEquals("device not bound to this account", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listRedrawsWhenTheAccountListReloads() {
        String c = device("packC", 530, 12, 700, 500);
        // BIND_DEV_SUCCESS makes the screen reload the account list, which now holds c as its
        // third device. The refresh button then reloads to the same three rows.
        list.sendBroadcast(new Intent("BIND_DEV_SUCCESS"));
        AppRun.idle();
        assertEquals(3, ((ListView) list.findViewById(R.id.listview)).getCount());
        assertEquals(c, HomeFragment.Companion.getInstance().getWifiDeviceInfoBeanList().get(2).getIotId());
        AppRun.click(list, R.id.shuaxin);
        assertEquals(3, ((ListView) list.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void addOpensTheWayToAddA4GDevice() throws Exception {
        // The mode chooser's second entry is the way to the 4G add screen.
        AppRun.click(list, R.id.imgAdd);
        Activity mode = AppRun.next(list);
        ViewGroup content = (ViewGroup) ((ViewGroup) mode.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
        assertEquals(WIFI4GAddDeviceActivity.class.getName(), shadowOf(mode).getNextStartedActivity().getComponent().getClassName());
    }
}
