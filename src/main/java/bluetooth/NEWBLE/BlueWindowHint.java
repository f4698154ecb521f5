/*
 * A two-button hint dialog whose text comes from the constructor. One click handler serves both
 * buttons: it closes the dialog first, then calls confirm or cancel on the listener, depending on
 * which button was tapped.
 */
package bluetooth.NEWBLE;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Hint dialog with a title, a message, confirm and cancel; either button closes it before its
 * callback. cancelable says whether back or a tap outside may also close it (without a callback).
 * Used to ask for Bluetooth, location and permissions.
 */
public class BlueWindowHint extends Dialog implements View.OnClickListener {
    /**
     * This is called with no null check, so a null listener makes either button throw after the
     * dialog closes.
     */
    private final PeriodListener listener;

    public interface PeriodListener {
        void confirmListener();

        void cancelListener();
    }

    public BlueWindowHint(Context context, int themeResId, String title, PeriodListener listener, String msg,
                          boolean cancelable) {
        super(context, themeResId);
        this.listener = listener;
        setContentView(R.layout.window_area_add_hint);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        // A null or empty title hides the title view instead of showing a blank line.
        tvTitle.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.tvContent)).setText(msg);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        // With cancelable false, only the two buttons can close the dialog.
        setCancelable(cancelable);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.confirm_btn) {
            listener.confirmListener();
        } else {
            // Every view other than confirm is treated as cancel; only these two buttons are
            // registered here.
            listener.cancelListener();
        }
    }
}
