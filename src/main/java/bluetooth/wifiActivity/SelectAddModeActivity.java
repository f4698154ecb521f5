/*
 * Builds its screen in code, with no layout file: a vertical LinearLayout holding a title and one
 * button. The button starts WIFI4GAddDeviceActivity and then finishes this screen. The chooser is
 * therefore off the back stack, and Back from the add screen returns to whatever opened it.
 */
package bluetooth.wifiActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import bluetooth.NEWBLE.BaseActivity;

import com.aliyun.iot.demo.R;

/**
 * Reached from the device list's add button: lists the ways to add a cloud device. A 4G device is
 * added by its ID (WIFI4GAddDeviceActivity); the screen closes once a way is chosen.
 */
public class SelectAddModeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are added in display order; any further way of adding a device would be another
        // child added here before setContentView.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.label_add_device);
        layout.addView(title);
        Button add4G = new Button(this);
        add4G.setText(R.string.label_add_4g_device);
        add4G.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen starts first, then this one finishes, so the chooser is gone by
                // the time the user returns.
                startActivity(new Intent(SelectAddModeActivity.this, WIFI4GAddDeviceActivity.class));
                finish();
            }
        });
        layout.addView(add4G);
        setContentView(layout);
    }
}
