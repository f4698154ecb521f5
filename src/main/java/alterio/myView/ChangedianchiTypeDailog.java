/*
 * Lets the user pick one of three battery chemistries. The radio group's buttons get the three
 * chemistry names in order, and the one whose text equals currentType starts checked. Confirm
 * closes the dialog and reports the checked button's text; back closes it and calls backListener.
 * Because the name is the displayed text, callers receive and must pass names in the current
 * language.
 */
package alterio.myView;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.aliyun.iot.demo.R;

/**
 * Battery chemistry chooser shown on a pack's first connection: the three chemistries, the current
 * one checked. Confirm passes the checked chemistry's name to refreshListener; the back button
 * calls backListener.
 */
public class ChangedianchiTypeDailog extends Dialog {

    public interface PeriodListener {
        void refreshListener(String state);

        void backListener();
    }

    public ChangedianchiTypeDailog(Context context, String currentType, final PeriodListener listener) {
        // Always uses dialog_style.
        super(context, R.style.dialog_style);
        setContentView(R.layout.alterio_dialog_battery_type);
        // Outside taps do not close it, so only confirm or back end the choice.
        setCanceledOnTouchOutside(false);
        final RadioGroup rgType = (RadioGroup) findViewById(R.id.rgBatteryType);
        // Index i names child i, so the group's buttons must be three RadioButtons in this order.
        int[] names = {R.string.linsuan_tieli, R.string.san_yuan_li, R.string.tai_suanli};
        for (int i = 0; i < rgType.getChildCount(); i++) {
            RadioButton rb = (RadioButton) rgType.getChildAt(i);
            rb.setText(names[i]);
            // Compared after setText, so currentType must equal a displayed name exactly;
            // otherwise nothing starts checked.
            if (rb.getText().toString().equals(currentType)) rb.setChecked(true);
        }
        findViewById(R.id.tvTypeConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up by the group's checked id; with nothing checked this lookup gives no
                // view.
                RadioButton checked = (RadioButton) findViewById(rgType.getCheckedRadioButtonId());
                dismiss();
                // Passes "" when no button is checked, otherwise the displayed chemistry name.
                if (listener != null) listener.refreshListener(checked == null ? "" : checked.getText().toString());
            }
        });
        findViewById(R.id.tvTypeBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Back does not report a choice; only backListener runs.
                if (listener != null) listener.backListener();
            }
        });
    }
}
