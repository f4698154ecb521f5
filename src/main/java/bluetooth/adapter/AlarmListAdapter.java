/*
 * Uses the platform's simple_list_item_1 row, so each string fills its single text view with no
 * custom binding.
 */
package bluetooth.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List of alarm texts, one line each.
 */
public class AlarmListAdapter extends ArrayAdapter<String> {
    public AlarmListAdapter(Context context, List<String> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
