/*
 * The title comes from the constructor. Confirm trims the entry and checks it against Android's
 * Patterns.EMAIL_ADDRESS. A mismatch sets an error on the field and keeps the window open. A match
 * closes the window and passes the trimmed address to the listener, which must then be non-null.
 * Cancel never calls the listener.
 */
package bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Asks for the e-mail address to send the data file to. Confirm with a valid address closes the
 * window and hands the address on; cancel only closes it.
 */
public class SendEmailWindowHint extends Dialog implements View.OnClickListener {
    private final PeriodListener listener;
    private final EditText etEmail;

    public interface PeriodListener {
        void refreshListener(String email);
    }

    public SendEmailWindowHint(Context context, int themeResId, String title, PeriodListener listener) {
        super(context, themeResId);
        this.listener = listener;
        setContentView(R.layout.window_send_email);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        etEmail = findViewById(R.id.etEmail);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm_btn) {
            String email = etEmail.getText().toString().trim();
            // matches() needs the whole trimmed text to fit the pattern, so extra text after an
            // address makes the check fail.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                etEmail.setError(getContext().getString(R.string.btv_youxiang_geshi_cuowu));
                return;
            }
            dismiss();
            listener.refreshListener(email);
        } else {
            dismiss();
        }
    }
}
