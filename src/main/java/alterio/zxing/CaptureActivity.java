/*
 * Takes scanned text, either typed, pasted or passed in the "scan" extra, and hands it on in a
 * broadcast before closing. Non-empty input always goes through onScanned, which sends SCAN_QR_4G
 * with the text and finishes the screen. The back image only closes the screen.
 */
package alterio.zxing;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.aliyun.iot.demo.R;

import alterio.BaseActivity;

/**
 * Code scanner. There is no camera decoder in this build: the screen takes the scanned text (typed,
 * pasted, or given as the extra "scan") and hands it on as the scanner would, in the broadcast
 * SCAN_QR_4G with the extra "scan", then closes.
 */
public class CaptureActivity extends BaseActivity {

    private EditText etScanText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alterio_activity_capture);
        etScanText = (EditText) findViewById(R.id.etScanText);
        findViewById(R.id.btnScanDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed, so input of only spaces counts as empty.
                onScanned(etScanText.getText().toString().trim());
            }
        });
        findViewById(R.id.imgScanBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A non-empty extra is sent at once and the screen finishes during onCreate, so the screen
        // never waits for input.
        String scan = getIntent().getStringExtra("scan");
        if (!TextUtils.isEmpty(scan)) {
            onScanned(scan);
        }
    }

    /** Hands the scanned text to the waiting screen and closes. */
    public void onScanned(String text) {
        if (TextUtils.isEmpty(text)) {
            // Empty input sends nothing and leaves the screen open.
            return;
        }
        sendBroadcast(new Intent("SCAN_QR_4G").putExtra("scan", text));
        // The activity finishes only after the broadcast has been sent.
        finish();
    }
}
