/*
 * Shows a message prompt built on the hint layout with its title hidden. Confirm and cancel each
 * close the dialog and then call their listener method. onlyConfirm hides the cancel button.
 * Non-empty button texts replace the layout's labels.
 */
package alterio.myView;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Prompt with a message and confirm/cancel buttons; with onlyConfirm the cancel button is hidden.
 * Empty button texts keep the default labels.
 */
public class AreaAddWindowAddDevice extends Dialog {

    public interface PeriodListener {
        void refreshListener();

        void cancelListener();
    }

    public AreaAddWindowAddDevice(Context context, int themeResId, String msg, final PeriodListener listener,
                                  boolean onlyConfirm, String cancelText, String confirmText) {
        super(context, themeResId);
        setContentView(R.layout.alterio_dialog_hint);
        // Unlike AreaAddWindowHint, this prompt shows no title.
        findViewById(R.id.tvHintTitle).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tvHintMsg)).setText(msg);
        TextView tvCancel = (TextView) findViewById(R.id.tvHintCancel);
        TextView tvConfirm = (TextView) findViewById(R.id.tvHintConfirm);
        // Hidden with GONE, so it takes no space.
        tvCancel.setVisibility(onlyConfirm ? View.GONE : View.VISIBLE);
        // TextUtils.isEmpty is true for null as well as "", so both keep the layout's label.
        if (!TextUtils.isEmpty(cancelText)) tvCancel.setText(cancelText);
        if (!TextUtils.isEmpty(confirmText)) tvConfirm.setText(confirmText);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Dismissed first, then the listener runs; a null listener makes the button only
                // close the dialog.
                if (listener != null) listener.refreshListener();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Only this button calls cancelListener; no cancel listener is set on the dialog
                // itself.
                if (listener != null) listener.cancelListener();
            }
        });
    }
}
