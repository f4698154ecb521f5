/*
 * Modal hint dialog that shows a message with a confirm button and an optional cancel button, and
 * reports the choice to a PeriodListener. The five-argument constructor stores the listener, text
 * and button mode, and onCreate applies them when the dialog is first shown.
 */
package bluetooth.NEWBLE;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

public class SelectTypeWindowHint extends Dialog implements View.OnClickListener {
    private TextView confirmBtn;
    private TextView cancelBtn;
    private PeriodListener listener;
    private Context context;
    private String hint;
    /**
     * When false, onCreate hides the cancel button and gives confirm the red background, so one
     * button remains.
     */
    private boolean isTost = true;
    private TextView tvContent;

    public SelectTypeWindowHint(Context context) {
        super(context);
        this.context = context;
    }

    public SelectTypeWindowHint(Context context, int themeResId, PeriodListener listener, String hint, boolean isTost) {
        super(context, themeResId);
        this.context = context;
        this.listener = listener;
        this.hint = hint;
        this.isTost = isTost;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_select_type);
        confirmBtn = (TextView) findViewById(R.id.confirm_btn);
        cancelBtn = (TextView) findViewById(R.id.cancel_btn);
        tvContent = (TextView) findViewById(R.id.areaName);
        tvContent.setText(hint);
        // Back presses cannot close the dialog, so one of the buttons must be pressed.
        setCancelable(false);
        if (isTost) {
        } else {
            cancelBtn.setVisibility(View.GONE);
            confirmBtn.setBackgroundResource(R.drawable.bg_radius_red);
        }
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs. The listener must be non-null, and
        // only the five-argument constructor sets it.
        switch (v.getId()) {
            case R.id.confirm_btn:
                dismiss();
                listener.confirmListener();
                break;
            case R.id.cancel_btn:
                dismiss();
                listener.cancelListener();
                break;
        }
    }

    public interface PeriodListener {
        void confirmListener();

        void cancelListener();
    }
}
