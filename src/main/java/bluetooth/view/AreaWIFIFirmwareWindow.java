/*
 * Reuses the firmware dialog with a listener type of its own. Its nested PeriodListener hides the
 * parent's within this class, and the constructor wraps it in an adapter for the parent's
 * interface.
 */
package bluetooth.view;

import android.content.Context;

/**
 * Shows the firmware found for a cloud device (version and size) and asks whether to upgrade;
 * the same window as {@link AreaDownloadFirmwareWindow}, confirm calling refreshListener.
 */
public class AreaWIFIFirmwareWindow extends AreaDownloadFirmwareWindow {

    public interface PeriodListener {
        void refreshListener();

        void cancelListener();
    }

    public AreaWIFIFirmwareWindow(Context context, int themeResId, String versions, String size, final PeriodListener listener) {
        // The adapter maps confirm to refreshListener and cancel to cancelListener on the captured
        // listener.
        super(context, themeResId, versions, size, new AreaDownloadFirmwareWindow.PeriodListener() {
            @Override
            public void confirmListener() {
                listener.refreshListener();
            }

            @Override
            public void cancelListener() {
                listener.cancelListener();
            }
        });
    }
}
