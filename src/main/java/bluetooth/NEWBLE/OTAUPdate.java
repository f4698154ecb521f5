/*
 * Fills the version labels from two shared stores: ConnectTypeActivity supplies the selected
 * SearchResult, and DataAnalysisHelper's state map supplies the DeviceWorkInfo keyed by its
 * address. Each lookup can come back empty, and the screen then stops filling labels. Whatever is
 * not filled keeps its layout text. Nothing here sends a request, so the shown versions are
 * whatever was last stored.
 */
package bluetooth.NEWBLE;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.data.DeviceWorkInfo;
import com.inuker.bluetooth.library.search.SearchResult;

/**
 * Firmware screen of the selected pack: its name and the application, MCU and machine versions
 * last read from it. The upgrade itself runs from the live-data tab by security code.
 */
public class OTAUPdate extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_update);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both a missing activity instance and a missing selection end the method here, leaving
        // every label at its layout default.
        SearchResult device = ConnectTypeActivity.getInstance() == null ? null : ConnectTypeActivity.getInstance().nowSelectDevice;
        if (device == null) return;
        ((TextView) findViewById(R.id.tvBLEName)).setText(device.getNameLong());
        // This is the Kotlin companion's map reached from Java, keyed by the device address.
        DeviceWorkInfo info = DataAnalysisHelper.Companion.getDeviceStateMap().get(device.getAddress());
        // With no stored state, only the name has been set and the three version labels stay
        // unchanged.
        if (info == null) return;
        ((TextView) findViewById(R.id.tvAppVersion)).setText(info.getStrVersionByApplication());
        ((TextView) findViewById(R.id.tvMcuVersion)).setText(info.getStrVersionByMCU());
        ((TextView) findViewById(R.id.tvMachineVersion)).setText(info.getStrVersionByMachine());
    }
}
