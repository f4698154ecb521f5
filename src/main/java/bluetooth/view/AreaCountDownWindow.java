package bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Window of the force-start countdown: {@link #setTime(int)} shows the seconds left and counts
 * down once a second; at 0 the window closes. It also serves as a number entry window (title
 * hint, unit, length, range and decimals of the value typed), closed by its button.
 */
public class AreaCountDownWindow extends Dialog implements View.OnClickListener {
    public TextView tvSecondTile;
    private final TextView tvTime;
    private final TextView tvRightText;
    private final EditText etValue;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int time;
    private int mMinNumber = 0;
    private int mMaxNumber = Integer.MAX_VALUE;
    private int mMaxDecimal = 0;
    private boolean oneBit = false;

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
        tvSecondTile = findViewById(R.id.tvSecondTile);
        tvTime = findViewById(R.id.tvTime);
        tvRightText = findViewById(R.id.tvRightText);
        etValue = findViewById(R.id.etValue);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        this.time = time;
        tvTime.setText(String.valueOf(time));
    }

    /** Shows seconds left and counts down to 0. */
    public void setTime(int time) {
        this.time = time;
        handler.removeCallbacks(tick);
        tvTime.setVisibility(View.VISIBLE);
        etValue.setVisibility(View.GONE);
        tvTime.setText(String.valueOf(time));
        handler.postDelayed(tick, 1000);
    }

    public void setMaxlength(int length) {
        showEntry();
        etValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /** Switches to number entry; the result sets whether one decimal place is allowed. */
    public AreaCountDownWindow setLoop() {
        showEntry();
        return this;
    }

    public void setOneBit(boolean oneBit) {
        this.oneBit = oneBit;
        applyInputType();
    }

    public void seiEtTitleRightText(String text) {
        tvRightText.setText(text);
    }

    public void seiEtTitleHint(SpannableString hint) {
        etValue.setHint(hint);
    }

    public AreaCountDownWindow setMMinNumber(int min) {
        mMinNumber = min;
        return this;
    }

    public AreaCountDownWindow setMMaxNumber(int max) {
        mMaxNumber = max;
        return this;
    }

    public void setMMaxDecimal(int decimal) {
        mMaxDecimal = decimal;
        applyInputType();
    }

    public void showKeyboard() {
        etValue.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void showEntry() {
        tvTime.setVisibility(View.GONE);
        etValue.setVisibility(View.VISIBLE);
    }

    private void applyInputType() {
        int type = InputType.TYPE_CLASS_NUMBER;
        if (oneBit || mMaxDecimal > 0) type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        etValue.setInputType(type);
    }

    @Override
    public void onClick(View v) {
        if (etValue.getVisibility() == View.VISIBLE && etValue.length() > 0) {
            double value;
            try {
                value = Double.parseDouble(etValue.getText().toString());
            } catch (NumberFormatException e) {
                value = Double.NaN;
            }
            // The range is in the value's smallest unit (e.g. 0.1 V with one decimal).
            double scaled = value * Math.pow(10, mMaxDecimal);
            if (!(scaled >= mMinNumber && scaled <= mMaxNumber)) {
                etValue.setError(getContext().getString(R.string.btv_shuzhi_chaochu_fanwei));
                return;
            }
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(tick);
        super.dismiss();
    }
}
