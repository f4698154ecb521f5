/*
 * The expected order is construct, setOldPwd, setOnClickListener, then show. onClick handles both
 * buttons. Cancel closes the dialog and calls onCancel, which the wifiActivity callbacks use to
 * undo state they changed before showing it. Confirm compares the trimmed entry with the stored
 * password. The listener is optional; a null one only skips the callback.
 */
package bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.iot.demo.R;

/**
 * Asks for the pack's control password. The entered text must equal the password set with
 * {@link #setOldPwd(String)}; then the dialog closes and {@link onClickListener#onClick(String)}
 * gets it. A wrong entry shows a toast and keeps the dialog open.
 */
public class CheckPwdDialog extends Dialog implements View.OnClickListener {
    private final EditText etPwd;
    /**
     * If this is set to null, no entry can match and every confirm shows the toast.
     */
    private String oldPwd = "";
    private onClickListener listener;

    public interface onClickListener {
        void onClick(String pwd);

        void onCancel();
    }

    public CheckPwdDialog(Context context, int themeResId) {
        this(context, themeResId, R.string.btv_shuru_kongzhi_mima);
    }

    /** The same dialog under another title (CheckDeveloperDialog). */
    CheckPwdDialog(Context context, int themeResId, int titleResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_check_pwd);
        etPwd = findViewById(R.id.etPwd);
        ((TextView) findViewById(R.id.tvTitle)).setText(titleResId);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    public String getOldPwd() {
        return oldPwd;
    }

    public void setOldPwd(String oldPwd) {
        this.oldPwd = oldPwd;
    }

    public void setOnClickListener(onClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the cancel button is treated as confirm.
        if (v.getId() == R.id.cancel_btn) {
            dismiss();
            if (listener != null) listener.onCancel();
            return;
        }
        String pwd = etPwd.getText().toString().trim();
        if (oldPwd == null || !oldPwd.equals(pwd)) {
            Toast.makeText(getContext(), R.string.btv_mima_cuowu, Toast.LENGTH_SHORT).show();
            return;
        }
        // The field is cleared only on success, so a reshown dialog starts empty while a wrong
        // entry stays for correction.
        etPwd.setText("");
        dismiss();
        if (listener != null) listener.onClick(pwd);
    }
}
