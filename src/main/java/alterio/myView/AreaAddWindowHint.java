/*
 * Shows a titled message with confirm and cancel buttons. Both close the dialog first and then
 * notify the listener. Confirm hands back the message the dialog was built with, not any input.
 * The button views are kept as fields so setButtonText can relabel them after construction.
 * BaseActivity.showDialog builds it this way, relabels it and shows it.
 */
package alterio.myView;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Prompt with a title, a message, a confirm and a cancel button. With onlyConfirm the cancel
 * button is hidden. Confirm passes the message to refreshListener.
 */
public class AreaAddWindowHint extends Dialog {

    public interface PeriodListener {
        void refreshListener(String string);

        void cancelListener();
    }

    /**
     * Kept from the constructor so setButtonText can change the labels later.
     */
    private final TextView tvCancel;
    private final TextView tvConfirm;

    /**
     * Shows both buttons.
     */
    public AreaAddWindowHint(Context context, int themeResId, String title, PeriodListener listener, String msg) {
        this(context, themeResId, title, listener, msg, false);
    }

    public AreaAddWindowHint(Context context, int themeResId, String title, final PeriodListener listener,
                             final String msg, boolean onlyConfirm) {
        super(context, themeResId);
        setContentView(R.layout.alterio_dialog_hint);
        ((TextView) findViewById(R.id.tvHintTitle)).setText(title);
        ((TextView) findViewById(R.id.tvHintMsg)).setText(msg);
        tvCancel = (TextView) findViewById(R.id.tvHintCancel);
        tvConfirm = (TextView) findViewById(R.id.tvHintConfirm);
        tvCancel.setVisibility(onlyConfirm ? View.GONE : View.VISIBLE);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Reports the constructor's msg unchanged, so a listener can tell which prompt was
                // confirmed.
                if (listener != null) listener.refreshListener(msg);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Only the button reaches cancelListener; with onlyConfirm it is hidden, so this
                // never runs.
                if (listener != null) listener.cancelListener();
            }
        });
    }

    /** Replaces the button labels; an empty label keeps the default one. */
    public void setButtonText(String cancelText, String confirmText) {
        // Works before or after show; BaseActivity calls it before show, passing "" to keep a
        // default.
        if (!TextUtils.isEmpty(cancelText)) tvCancel.setText(cancelText);
        if (!TextUtils.isEmpty(confirmText)) tvConfirm.setText(confirmText);
    }
}
