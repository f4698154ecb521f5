/*
 * Shows a message with a confirm button and, unless the onlyConfirm constructor hides it, a cancel
 * button. The constructors chain. The base one inflates the layout, wires both buttons to this
 * dialog and hides the title. The next stores the listener, reveals the title only when one is
 * given, and sets the message. The last can also hide cancel. setListener, setConfirmName and
 * updateContent change the dialog after it is built, and onClick reads the message back at the
 * moment of the click.
 */
package bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Hint dialog: title, message, confirm and (unless onlyConfirm) cancel. Confirm dismisses it and
 * calls {@link PeriodListener#refreshListener(String)} with the message shown; cancel only
 * dismisses it.
 */
public class AreaAddWindowHint extends Dialog implements View.OnClickListener {
    /**
     * Null when only the base constructor or a null argument was used; confirm then just closes
     * the dialog.
     */
    private PeriodListener listener;
    private final TextView tvTitle;
    private final TextView tvContent;
    private final TextView confirmBtn;

    public interface PeriodListener {
        void refreshListener(String string);
    }

    public AreaAddWindowHint(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.window_area_add_hint);
        tvTitle = findViewById(R.id.tvTitle);
        tvContent = findViewById(R.id.tvContent);
        confirmBtn = findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        tvTitle.setVisibility(View.GONE);
    }

    public AreaAddWindowHint(Context context, int themeResId, String title, PeriodListener listener, String msg) {
        this(context, themeResId);
        this.listener = listener;
        if (title != null && title.length() > 0) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }
        // Confirm reports tvContent's text at click time, so the listener receives this message or
        // whatever updateContent has put in its place.
        tvContent.setText(msg);
    }

    public AreaAddWindowHint(Context context, int themeResId, String title, PeriodListener listener, String msg,
                             boolean onlyConfirm) {
        this(context, themeResId, title, listener, msg);
        if (onlyConfirm) {
            findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        }
    }

    public void setListener(PeriodListener listener) {
        this.listener = listener;
    }

    public void setConfirmName(String name) {
        confirmBtn.setText(name);
    }

    public void updateContent(String msg) {
        tvContent.setText(msg);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.confirm_btn && listener != null) {
            listener.refreshListener(tvContent.getText().toString());
        }
    }
}
