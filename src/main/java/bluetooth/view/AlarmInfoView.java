/*
 * Text view for one alarm: red, 14 sp, with 4 dp padding; setAlarmInfo only replaces the text.
 */
package bluetooth.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * One line of the live alarm list: the alarm's text in red.
 */
public class AlarmInfoView extends TextView {
    public AlarmInfoView(Context context) {
        super(context);
        setTextColor(Color.RED);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The 4 dp is converted to pixels once, at construction, from the current display density.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
    }

    public void setAlarmInfo(String alarmInfo) {
        setText(alarmInfo);
    }
}
