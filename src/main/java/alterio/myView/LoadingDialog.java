/*
 * Shows a spinner with a line of text and lets any thread show it or change its text. onMain runs
 * work at once on the main thread and posts it otherwise. BaseActivity creates one per screen, and
 * HttpHelperByUser shows and closes it around requests.
 */
package alterio.myView;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Waiting dialog: a spinner with an optional line of text. Safe to call from any thread; the
 * work is done on the main thread.
 */
public class LoadingDialog extends Dialog {

    /**
     * Bound to the main looper, so posted work always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView tvLoadingMsg;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.alterio_dialog_loading);
        // Outside taps do not close it; the code that opened it must close it.
        setCanceledOnTouchOutside(false);
        tvLoadingMsg = (TextView) findViewById(R.id.tvLoadingMsg);
    }

    @Override
    public void show() {
        // Off the main thread the show is posted, so isShowing can still be false right after this
        // returns.
        onMain(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.super.show();
            }
        });
    }

    /** Shows the dialog with msg as its text. */
    public void showAndMsg(final String msg) {
        // From a background thread both steps are posted to the same looper in this order, so the
        // text is set before the dialog appears.
        updateStatusText(msg);
        show();
    }

    /** Changes the text of a dialog that may already be showing. */
    public void updateStatusText(final String msg) {
        onMain(new Runnable() {
            @Override
            public void run() {
                tvLoadingMsg.setText(msg);
            }
        });
    }

    /** Ends the wait from any thread (BLE callbacks call it off the main thread). */
    public void dismissAndTime() {
        // Calls the inherited dismiss directly, without onMain.
        dismiss();
    }

    private void onMain(Runnable runnable) {
        // Compares loopers to find whether the caller is already on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
