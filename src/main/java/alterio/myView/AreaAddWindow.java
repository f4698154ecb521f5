/*
 * Asks for one line of text in a titled dialog prefilled with a current value. Confirm closes the
 * dialog and reports the trimmed text. Cancel only closes it. Setting onlyNumber switches the
 * field to the numeric input type.
 */
package alterio.myView;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

/**
 * Input dialog: a title and a text field filled with the current value. Confirm passes the trimmed
 * text to refreshListener. onlyNumber limits the field to digits.
 */
public class AreaAddWindow extends Dialog {

    public interface PeriodListener {
        void refreshListener(String string);
    }

    public AreaAddWindow(Context context, int themeResId, String title, final PeriodListener listener,
                         String currentName, boolean onlyNumber) {
        super(context, themeResId);
        setContentView(R.layout.alterio_dialog_input);
        ((TextView) findViewById(R.id.tvInputTitle)).setText(title);
        final EditText etInput = (EditText) findViewById(R.id.etInput);
        if (onlyNumber) etInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A null current value shows an empty field.
        etInput.setText(currentName == null ? "" : currentName);
        findViewById(R.id.tvInputConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed before the listener runs, so the listener may open another dialog.
                dismiss();
                // Trimmed, e.g. "  Hall 2 " gives "Hall 2"; blank input reports "".
                if (listener != null) listener.refreshListener(etInput.getText().toString().trim());
            }
        });
        findViewById(R.id.tvInputCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports nothing to the listener.
                dismiss();
            }
        });
    }
}
