/*
 * Reuses CheckPwdDialog whole and changes only the title, through its package-private constructor,
 * so the comparison, the toast and the callbacks behave the same.
 */
package bluetooth.view;

import android.content.Context;

import com.aliyun.iot.demo.R;

/**
 * Asks for the developer password (set with {@link #setOldPwd(String)}): a {@link CheckPwdDialog}
 * under its own title; a match closes it and calls {@link onClickListener#onClick(String)}.
 */
public class CheckDeveloperDialog extends CheckPwdDialog {
    public CheckDeveloperDialog(Context context, int themeResId) {
        super(context, themeResId, R.string.btv_shuru_kaifazhe_mima);
    }
}
