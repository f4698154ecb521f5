/*
 * Neither the back key nor an outside touch can cancel this dialog, so it stays until code
 * dismisses it. showAndMsg sets the message first and then shows the dialog.
 */
package bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Busy indicator with an optional message; it cannot be closed by the user.
 */
public class LoadingDialog extends Dialog {
    private final TextView tvMsg;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_loading);
        tvMsg = findViewById(R.id.tvLoadingMsg);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /** Shows the dialog with msg under the spinner. */
    public void showAndMsg(String msg) {
        updateStatusText(msg);
        show();
    }

    /** Changes the message while the dialog shows. */
    public void updateStatusText(String msg) {
        tvMsg.setText(msg);
        // A null or empty message hides the text view, leaving the indicator on its own.
        tvMsg.setVisibility(msg == null || msg.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
