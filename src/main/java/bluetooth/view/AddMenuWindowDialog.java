/*
 * Dialog showing a title and a list of strings. A tap dismisses it and then calls the listener
 * with the tapped position and string; Cancel only dismisses. The listener is optional and can be
 * set at any time before a tap.
 */
package bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

import java.util.ArrayList;

/**
 * A titled list of choices; tapping one closes the dialog and reports its position and text.
 */
public class AddMenuWindowDialog extends Dialog {
    private PeriodListener listener;

    public interface PeriodListener {
        void refreshListener(int number, String item);
    }

    public AddMenuWindowDialog(Context context, int themeResId, final ArrayList<String> items, String title) {
        super(context, themeResId);
        setContentView(R.layout.window_add_menu);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener runs.
                dismiss();
                // position indexes the same items list the adapter displays, so it picks the
                // tapped string.
                if (listener != null) listener.refreshListener(position, items.get(position));
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setListener(PeriodListener listener) {
        this.listener = listener;
    }
}
