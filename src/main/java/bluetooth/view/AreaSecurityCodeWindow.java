/*
 * Collects the security code. The hint given to the constructor serves both as the field's hint
 * and as the error shown for an empty entry. Confirm trims the input: an empty result keeps the
 * window open, otherwise the window closes and the trimmed code goes to refreshListener. Cancel
 * closes the window and calls cancelListener.
 */
package bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.aliyun.iot.demo.R;

/**
 * Asks for the firmware security code. Confirm with a non-empty code closes the window and hands
 * the code on; cancel closes it.
 */
public class AreaSecurityCodeWindow extends Dialog implements View.OnClickListener {
    private final PeriodListener listener;
    private final EditText etCode;

    public interface PeriodListener {
        void refreshListener(String code);

        void cancelListener();
    }

    public AreaSecurityCodeWindow(Context context, int themeResId, PeriodListener listener, String hint) {
        super(context, themeResId);
        this.listener = listener;
        setContentView(R.layout.window_security_code);
        etCode = findViewById(R.id.etCode);
        etCode.setHint(hint);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm_btn) {
            // Because of the trim, a code made only of spaces counts as empty, and " 123 " is
            // passed on as "123".
            String code = etCode.getText().toString().trim();
            if (code.isEmpty()) {
                etCode.setError(etCode.getHint());
                return;
            }
            dismiss();
            listener.refreshListener(code);
        } else {
            dismiss();
            listener.cancelListener();
        }
    }
}
