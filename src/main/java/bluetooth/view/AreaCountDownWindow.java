/*
 * Counts seconds down in a dialog, using a main-looper Handler and one Runnable that reposts
 * itself. The constructor only shows the starting number; counting starts with setTime. Each tick
 * lowers time, then either shows it and reposts, or at 0 or below closes the window through
 * dismiss, which drops any pending tick.
 */
package bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Window of the force-start countdown: {@link #setTime(int)} shows the seconds left and counts
 * down once a second; at 0 the window closes, as does its button.
 */
public class AreaCountDownWindow extends Dialog implements View.OnClickListener {
    private final TextView tvTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int time;

    /**
     * setTime(3) shows 3, then 2 and 1 a second apart, and closes the window on the third tick.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            time--;
            if (time <= 0) {
                dismiss();
                return;
            }
            tvTime.setText(String.valueOf(time));
            handler.postDelayed(this, 1000);
        }
    };

    public AreaCountDownWindow(Context context, int themeResId, int time) {
        super(context, themeResId);
        setContentView(R.layout.window_count_down);
        tvTime = findViewById(R.id.tvTime);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        this.time = time;
        tvTime.setText(String.valueOf(time));
    }

    /** Shows seconds left and counts down to 0. */
    public void setTime(int time) {
        this.time = time;
        // Dropping the pending tick first keeps a second setTime call from leaving two ticks
        // running at once.
        handler.removeCallbacks(tick);
        tvTime.setText(String.valueOf(time));
        handler.postDelayed(tick, 1000);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(tick);
        super.dismiss();
    }
}
