/*
 * Provides the firmware-upgrade progress dialog's layout and theme.
 */
package alterio.myView;

import android.app.Dialog;
import android.content.Context;

import com.aliyun.iot.demo.R;

/**
 * Shows the progress of a firmware upgrade.
 */
public class AreaOTAProgressWindow extends Dialog {

    public AreaOTAProgressWindow(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.alterio_dialog_ota_progress);
        // Taps outside do not close it while an upgrade runs.
        setCanceledOnTouchOutside(false);
    }
}
