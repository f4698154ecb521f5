/*
 * newPwd acts as the pending-change marker. changePwd validates the input, stores newPwd and sends
 * the write. It then schedules readBack at 500 ms and timeOut at 5 s on mHandler. The receiver
 * treats each BROADCAST_RECVPIPE_TYPE_PWD broadcast as a cue to compare the stored password for
 * this address with newPwd. Success and timeOut both clear newPwd, so later replies are ignored.
 * onDestroy removes both callbacks and the receiver.
 */
package bluetooth.NEWBLE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.data.CreateCtrDataHelper;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.data.DeviceWorkInfo;

import bluetooth.data.BluetoothRegulate;

/**
 * Changes the selected pack's control password: the old one must match the pack's, the new one is
 * 6 characters typed twice. The new password is written to registers 0xC9-0xCB (D210), then read
 * back; the screen closes when the pack holds it, and reports failure after 5 s otherwise.
 */
public class SetPwdActivity extends BaseActivity {
    /**
     * The read-back asks for PWD_LENGTH / 2 = 3 registers from here, 0xC9 to 0xCB, holding the 6
     * characters.
     */
    private static final int PWD_REGISTER = 0xC9;
    private static final int PWD_LENGTH = 6;
    private EditText etOldPwd, etNewPwd, etNewPwd2;
    /**
     * This is set once in onCreate, so the screen stays bound to the pack selected when it opened.
     */
    private String address;
    /**
     * Non-null only while a change is pending; the receiver tests it and timeOut clears it.
     */
    private String newPwd;

    private final Runnable readBack = new Runnable() {
        @Override
        public void run() {
            // Posted 500 ms after the write, so the pack's answer shows what it now holds.
            send(CreateCtrDataHelper.Companion.getReadDataByLocNumber(PWD_REGISTER, PWD_LENGTH / 2));
        }
    };

    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so a reply arriving after the timeout cannot report success.
            newPwd = null;
            loadingDialog.dismiss();
            showToast(getString(R.string.btv_mima_xiugai_shibai));
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips replies when no change is pending and replies from other packs. A missing
            // BLE_MAC extra is null and equalsIgnoreCase(null) is false.
            if (newPwd == null || !address.equalsIgnoreCase(intent.getStringExtra("BLE_MAC"))) return;
            DeviceWorkInfo info = DataAnalysisHelper.Companion.getDeviceStateMap().get(address);
            // Success is judged by the password now in the state map. A reply with any other value
            // leaves the wait running until timeOut.
            if (info != null && newPwd.equals(info.getStrControlPwd())) {
                // Without this removal the failure toast would follow the success one. readBack is
                // left for onDestroy to remove.
                mHandler.removeCallbacks(timeOut);
                newPwd = null;
                loadingDialog.dismiss();
                showToast(getString(R.string.btv_mima_xiugai_chenggong));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pwd);
        // Throws if ConnectTypeActivity has no instance or no device is selected.
        address = ConnectTypeActivity.getInstance().nowSelectDevice.getAddress();
        etOldPwd = findViewById(R.id.etOldPwd);
        etNewPwd = findViewById(R.id.etNewPwd);
        etNewPwd2 = findViewById(R.id.etNewPwd2);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePwd();
            }
        });
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        registerReceiver(receiver, new IntentFilter("BROADCAST_RECVPIPE_TYPE_PWD"), Context.RECEIVER_NOT_EXPORTED);
    }

    private void changePwd() {
        String oldPwd = etOldPwd.getText().toString().trim();
        String pwd = etNewPwd.getText().toString().trim();
        DeviceWorkInfo info = DataAnalysisHelper.Companion.getDeviceStateMap().get(address);
        // A missing state entry counts as a wrong old password, so nothing is sent without a known
        // current password.
        if (info == null || !oldPwd.equals(info.getStrControlPwd())) {
            showToast(getString(R.string.btv_mima_cuowu));
        } else if (pwd.length() != PWD_LENGTH) {
            showToast(getString(R.string.btv_mima_changdu));
        } else if (!pwd.equals(etNewPwd2.getText().toString().trim())) {
            showToast(getString(R.string.btv_mima_buyizhi));
        } else {
            // Set before the send so the first reply is already matched against it.
            newPwd = pwd;
            loadingDialog.show();
            send(CreateCtrDataHelper.Companion.getWritePwd(pwd));
            // Both posts happen even without a regulate for the address; timeOut then reports
            // failure after 5 s.
            mHandler.postDelayed(readBack, 500);
            // A second confirm while waiting posts another pair. The first timeOut still fires 5 s
            // after the first tap and clears newPwd.
            mHandler.postDelayed(timeOut, 5000);
        }
    }

    private void send(String frame) {
        // Frames go only to the address captured in onCreate. Without a regulate the frame is not
        // sent.
        BluetoothRegulate regulate = ConnectTypeActivity.getInstance().bleCombination.get(address);
        if (regulate != null) regulate.startSendData(frame);
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are removed so readBack or timeOut cannot run after the screen is
        // gone.
        mHandler.removeCallbacks(readBack);
        mHandler.removeCallbacks(timeOut);
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
