/*
 * Displays a device's name, iotId and share code from the launching intent and offers to copy the
 * code. Copy puts the code on the clipboard and confirms with a toast. Back closes the screen.
 */
package alterio;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Shows the share code of a device (extras qrKey, nickName, iotId, deviceName), which the other
 * account binds with "scan to bind" (SCAN_QR). The code is shown as text and can be copied.
 */
public class ShareDeviceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateContentView stays 0, so the layout is set here after super.onCreate.
        setContentView(R.layout.alterio_activity_share_device);
        // final so the copy listener below can capture it.
        final String qrKey = getIntent().getStringExtra("qrKey");
        String nickName = getIntent().getStringExtra("nickName");
        // The name line shows nickName unless it is null or empty, then it falls back to
        // deviceName.
        String deviceName = getIntent().getStringExtra("deviceName");
        ((TextView) findViewById(R.id.tvShareName)).setText(nickName == null || nickName.isEmpty() ? deviceName : nickName);
        ((TextView) findViewById(R.id.tvShareIotId)).setText(getIntent().getStringExtra("iotId"));
        ((TextView) findViewById(R.id.tvShareCode)).setText(qrKey);
        findViewById(R.id.btnShareCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies qrKey exactly as received, labelled "qrKey"; a missing extra copies null.
                cm.setPrimaryClip(ClipData.newPlainText("qrKey", qrKey));
                showToast(getString(R.string.alt_share_copied));
            }
        });
        findViewById(R.id.imgShareBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
