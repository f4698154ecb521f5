/*
 * Supplies every screen with a shared context, a main-thread handler, a loading dialog, toast
 * helpers and a system prompt dialog. onCreate builds the loading dialog first and then asks the
 * subclass for a layout. A non-zero layout is set and followed by setUiBeforShow; zero leaves
 * layout work to the subclass after super.onCreate. HttpHelperByUser shows and dismisses this
 * loading dialog around requests. onDestroy closes the dialog if it is still open.
 */
package alterio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.aliyun.iot.demo.R;

import alterio.myView.AreaAddWindowHint;
import alterio.myView.LoadingDialog;

/**
 * Base of the app's screens. Fields are public with getters because Kotlin subclasses and helper
 * classes use both forms (mContext / getMContext()).
 * A subclass either sets its own content view in onCreate, or returns a layout from
 * onCreateContentView, which is then set and followed by setUiBeforShow().
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Points at the activity itself, so toasts and dialogs built from it live in this activity's
     * window.
     */
    public Context mContext = this;
    /** Runs on the main thread. */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /** Created in onCreate. */
    public LoadingDialog loadingDialog;

    public Context getMContext() {
        return mContext;
    }

    public Handler getMHandler() {
        return mHandler;
    }

    public LoadingDialog getLoadingDialog() {
        return loadingDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before onCreateContentView and setUiBeforShow run, so both can already use
        // loadingDialog.
        loadingDialog = new LoadingDialog(this, R.style.dialog_style);
        // ShareDeviceActivity and MyLoginActivity keep the default 0 and call setContentView
        // themselves after super.onCreate.
        int layoutId = onCreateContentView();
        if (layoutId != 0) {
            setContentView(layoutId);
            setUiBeforShow();
        }
    }

    /** Layout to show, or 0 when the subclass sets its content view itself. */
    public int onCreateContentView() {
        return 0;
    }

    /** Runs after the layout from onCreateContentView is set. */
    public void setUiBeforShow() {
    }

    public void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /** Safe from any thread. */
    public void showToast(final String msg, final int duration) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so network and BLE
        // callbacks can call this directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, duration).show();
            }
        });
    }

    /** System prompt with msg; onlyConfirm hides the cancel button. */
    public void showDialog(String msg, AreaAddWindowHint.PeriodListener listener, boolean onlyConfirm) {
        // Empty labels go through setButtonText unchanged, which keeps the layout's default texts.
        showDialog(msg, listener, onlyConfirm, "", "");
    }

    /** As above, with button labels; an empty label keeps the default. */
    public void showDialog(String msg, AreaAddWindowHint.PeriodListener listener, boolean onlyConfirm,
                           String cancelText, String confirmText) {
        // The title is always the fixed system-prompt string; only the message and buttons vary.
        AreaAddWindowHint hint = new AreaAddWindowHint(this, R.style.ASlideDialog, getString(R.string.xitong_tishi),
                listener, msg, onlyConfirm);
        hint.setButtonText(cancelText, confirmText);
        hint.show();
    }

    @Override
    protected void onDestroy() {
        // Closes a still-open loading dialog before the window goes away, so it does not outlive
        // the activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
