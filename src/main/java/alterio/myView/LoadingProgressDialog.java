/*
 * Shows the progress layout as a dialog in the given theme; a tap outside leaves it open, while
 * back still follows Dialog's default.
 */
package alterio.myView;

import android.app.Dialog;
import android.content.Context;

import com.aliyun.iot.demo.R;

/**
 * Waiting dialog with a horizontal progress bar.
 */
public class LoadingProgressDialog extends Dialog {

    public LoadingProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.alterio_dialog_loading_progress);
        setCanceledOnTouchOutside(false);
    }
}
