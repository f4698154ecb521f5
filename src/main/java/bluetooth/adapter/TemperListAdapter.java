/*
 * Keeps a private copy of the values, replaced in full by setDataList, and binds each to a
 * recycled item_temper row labelled by position. Changes to the caller's list appear only after
 * setDataList.
 */
package bluetooth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

import java.util.ArrayList;

/**
 * Grid of the pack's temperature sensors: number and value. Copies the list it is given.
 */
public class TemperListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<String> mDataList = new ArrayList<>();

    public TemperListAdapter(Context c, ArrayList<String> list) {
        mContext = c;
        // This copy keeps later edits to the caller's list from changing the grid before
        // setDataList.
        mDataList.addAll(list);
    }

    public void setDataList(ArrayList<String> list) {
        mDataList.clear();
        mDataList.addAll(list);
        // Without this the grid would keep drawing the old count and values.
        notifyDataSetChanged();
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
        // The id is the position, because the values carry no key of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_temper, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvNumber)).setText("T" + (position + 1));
        ((TextView) convertView.findViewById(R.id.tvValue)).setText(mDataList.get(position));
        return convertView;
    }
}
