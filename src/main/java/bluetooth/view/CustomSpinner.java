/*
 * Tracks the drop-down with a single flag. performClick sets the flag and reports the opening
 * before the superclass shows the list. The next time the window gains focus, which follows the
 * list closing, the flag is cleared and the closing is reported.
 */
package bluetooth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that tells a listener when its drop-down opens and when it closes again (the window
 * regains focus once the drop-down is gone).
 */
public class CustomSpinner extends Spinner {
    private OnSpinnerEventsListener listener;
    private boolean openInitiated = false;

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        openInitiated = true;
        if (listener != null) listener.onSpinnerOpened();
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // A focus gain with no tap before it, such as returning to the screen, reports nothing,
        // and each opening yields at most one close.
        if (openInitiated && hasWindowFocus) {
            openInitiated = false;
            if (listener != null) listener.onSpinnerClosed();
        }
    }
}
