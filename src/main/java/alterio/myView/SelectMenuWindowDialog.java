/*
 * A bottom-anchored menu dialog that reports the tapped item by a fixed index and then closes
 * itself. The constructor inflates the layout and hides the owner-only items. It then wires every
 * item to the same callback, passing the item's position in ITEM_IDS; Cancel only closes the
 * dialog.
 */
package alterio.myView;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.aliyun.iot.demo.R;

/**
 * Bottom menu for a device: 0 rename, 1 share, 2 manage, 3 delete. Sharing and managing are only
 * offered for a device the account owns (owned == 1), not for one shared with it.
 */
public class SelectMenuWindowDialog extends Dialog {

    public interface PeriodListener {
        void refreshListener(int index);
    }

    /**
     * The array position is the index passed to refreshListener, so reordering these IDs changes
     * what callers receive; delete is always 3.
     */
    private static final int[] ITEM_IDS = {R.id.tvMenuRename, R.id.tvMenuShare, R.id.tvMenuManage, R.id.tvMenuDelete};

    public SelectMenuWindowDialog(Context context, int themeResId, int owned, final PeriodListener listener) {
        super(context, themeResId);
        setContentView(R.layout.alterio_dialog_select_menu);
        if (getWindow() != null) getWindow().setGravity(Gravity.BOTTOM);
        // Hidden items keep their listeners and indices, so a non-owner still gets 0 for rename
        // and 3 for delete.
        if (owned != 1) {
            findViewById(R.id.tvMenuShare).setVisibility(View.GONE);
            findViewById(R.id.tvMenuManage).setVisibility(View.GONE);
        }
        for (int i = 0; i < ITEM_IDS.length; i++) {
            final int index = i;
            findViewById(ITEM_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The listener runs after dismissal; with a null listener an item only closes
                    // the menu.
                    if (listener != null) listener.refreshListener(index);
                }
            });
        }
        findViewById(R.id.tvMenuCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
