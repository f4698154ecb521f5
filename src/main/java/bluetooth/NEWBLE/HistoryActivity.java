/*
 * Turns whatever the intent carries under the extra into a list of strings and shows it through
 * AlarmListAdapter. An empty label appears instead when the list is empty, and the back image
 * closes the screen.
 */
package bluetooth.NEWBLE;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.aliyun.iot.demo.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bluetooth.adapter.AlarmListAdapter;

/**
 * Alarm history of the selected pack: the alarm texts handed over as the Serializable extra
 * "alarmInfoList", one line each.
 */
public class HistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ArrayList<String> list = new ArrayList<>();
        Serializable extra = getIntent().getSerializableExtra("alarmInfoList");
        // A missing extra is null and fails instanceof. Any other non-List type is skipped in the
        // same way, leaving the list empty.
        if (extra instanceof List) {
            for (Object item : (List<?>) extra) {
                // String.valueOf accepts any element type, and turns a null element into the text
                // "null", so no cast can throw.
                list.add(String.valueOf(item));
            }
        }
        // The label shows only when no item was read, for example when the extra was absent.
        findViewById(R.id.tvEmpty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        ((ListView) findViewById(R.id.listview)).setAdapter(new AlarmListAdapter(this, list));
    }
}
