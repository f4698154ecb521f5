/*
 * Binds each SearchResult to a recycled device_record_item row and maps getState() through
 * STATE_TEXT. Taps go to the owner's OnItemClick. The caller's list is held by reference, so after
 * changing it the caller must call notifyDataSetChanged for rows and positions to follow.
 */
package bluetooth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.library.search.SearchResult;

import java.util.List;

/**
 * Rows of the recorded packs on the Bluetooth hub: name, address and link state. Keeps the
 * caller's list itself. A row tap and a tap on the state label go to {@link OnItemClick}.
 * States: 0 not connected, 1 connecting, 2 connected, 3 disconnected record.
 */
public class DeviceRecordListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<SearchResult> mDataList;
    /**
     * May stay null; both tap handlers check before calling.
     */
    private OnItemClick onItemClick;

    /**
     * Indexed by the state value, so its order must match states 0 to 3.
     */
    private static final int[] STATE_TEXT = {R.string.btv_zhuangtai_weilianjie, R.string.btv_zhuangtai_lianjiezhong,
            R.string.btv_zhuangtai_yilianjie, R.string.btv_zhuangtai_yiduankai};

    /**
     * Row taps report the view and position. State-label taps report the address and the state
     * read at tap time.
     */
    public interface OnItemClick {
        void setOnItemClick(View v, int pos);

        void setOnItemStateClick(String address, int state, int pos);
    }

    public DeviceRecordListAdapter(Context c, List<SearchResult> list) {
        mContext = c;
        mDataList = list;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full below, so no text from its previous item remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_record_item, parent, false);
        }
        final SearchResult result = mDataList.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(result.getNameLong());
        ((TextView) convertView.findViewById(R.id.mac)).setText(result.getAddress());
        TextView tvState = convertView.findViewById(R.id.tvState);
        int state = result.getState();
        // States outside the table, such as -1 or 4, fall back to the text for 0.
        tvState.setText(state >= 0 && state < STATE_TEXT.length ? STATE_TEXT[state] : STATE_TEXT[0]);
        // Listeners are set on every bind, so a recycled row never reports its old position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClick != null) onItemClick.setOnItemClick(v, position);
            }
        });
        tvState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read again at tap time, so the callback gets the current value even
                // if the row was not redrawn after it changed.
                if (onItemClick != null)
                    onItemClick.setOnItemStateClick(result.getAddress(), result.getState(), position);
            }
        });
        return convertView;
    }
}
