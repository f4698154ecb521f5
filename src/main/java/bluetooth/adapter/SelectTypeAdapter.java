/*
 * Uses platform layouts for both the closed spinner and its open list, with no custom binding.
 */
package bluetooth.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner entries (communication modes, protocol types); an item's id is its position.
 */
public class SelectTypeAdapter extends ArrayAdapter<String> {
    public SelectTypeAdapter(Context context, ArrayList<String> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        // Without this, the open list would reuse the compact closed-row layout.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
