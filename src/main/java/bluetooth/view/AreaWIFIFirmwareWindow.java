package bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Shows the firmware found for a cloud device (version and size) and asks whether to upgrade;
 * either button closes the window before its callback.
 */
public class AreaWIFIFirmwareWindow extends Dialog implements View.OnClickListener {
    private final PeriodListener listener;

    public interface PeriodListener {
        void refreshListener();

        void cancelListener();
    }

    public AreaWIFIFirmwareWindow(Context context, int themeResId, String versions, String size, PeriodListener listener) {
        super(context, themeResId);
        this.listener = listener;
        setContentView(R.layout.window_firmware_info);
        ((TextView) findViewById(R.id.tvVersions)).setText(versions);
        ((TextView) findViewById(R.id.tvSize)).setText(size);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.confirm_btn) {
            listener.refreshListener();
        } else {
            listener.cancelListener();
        }
    }
}
