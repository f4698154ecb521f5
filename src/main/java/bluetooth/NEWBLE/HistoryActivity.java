package bluetooth.NEWBLE;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aliyun.iot.demo.R;
import com.smart.datalibrary.data.HistoryInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bluetooth.adapter.HistoryAdapter;

/**
 * Alarm history of the selected pack: the records handed over as the Serializable extra
 * "alarmInfoList" (a list of {@link HistoryInfo}), newest as given, shown with HistoryAdapter.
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
        ArrayList<HistoryInfo> list = new ArrayList<>();
        Serializable extra = getIntent().getSerializableExtra("alarmInfoList");
        if (extra instanceof List) {
            for (Object item : (List<?>) extra) {
                if (item instanceof HistoryInfo) list.add((HistoryInfo) item);
            }
        }
        findViewById(R.id.tvEmpty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        HistoryAdapter adapter = new HistoryAdapter(this, list);
        adapter.setOnItemClick(new HistoryAdapter.OnItemClick() {
            @Override
            public void setOnItemClick(View view, int position) {
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
