/*
 * Shows the outcome of a device binding, read from the launching Intent's extras. On success it
 * also sends a broadcast so the home list can reload. All of this happens once in onCreate; the
 * Done button only finishes the screen.
 */
package alterio.network;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

import alterio.BaseActivity;

/**
 * Result of binding a device. Extras: isBindSuccess; strDevID, deviceType; on success strIotId,
 * on failure strFailCode and strFailMsg. A success tells the home list to reload
 * (BIND_DEV_SUCCESS).
 */
public class ConfigResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alterio_activity_config_result);
        Intent intent = getIntent();
        // A missing extra reads as false, so an Intent without it is shown as a failure.
        boolean isBindSuccess = intent.getBooleanExtra("isBindSuccess", false);
        ((TextView) findViewById(R.id.tvConfigDevId)).setText(intent.getStringExtra("strDevID"));
        TextView tvState = (TextView) findViewById(R.id.tvConfigState);
        TextView tvDetail = (TextView) findViewById(R.id.tvConfigDetail);
        if (isBindSuccess) {
            tvState.setText(R.string.alt_bind_success);
            tvDetail.setText(intent.getStringExtra("strIotId"));
            // This is sent from onCreate, so it goes out again each time the activity is recreated
            // with the same Intent.
            sendBroadcast(new Intent("BIND_DEV_SUCCESS"));
        } else {
            tvState.setText(R.string.alt_bind_fail);
            // Java string concatenation prints a missing extra as null; code 1 with no message
            // shows "1 : null".
            tvDetail.setText(intent.getStringExtra("strFailCode") + " : " + intent.getStringExtra("strFailMsg"));
        }
        findViewById(R.id.btnConfigDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
