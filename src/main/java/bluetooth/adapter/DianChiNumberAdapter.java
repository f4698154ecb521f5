/*
 * Shows one cell per battery cell, holding its 1-based number and its voltage string. It
 * highlights the highest voltage in red and the lowest in light blue on a grey background. Data is
 * copied into the adapter's own list. setDataList recomputes the highlighted positions and
 * refreshes, and getView colours each cell by comparing its position with those stored indexes.
 */
package bluetooth.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.library.search.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DianChiNumberAdapter extends BaseAdapter implements Comparator<SearchResult> {
    private Context mContext;
    /**
     * The adapter's own list; the constructor and setDataList fill it by copying, so the caller's
     * list is not shared.
     */
    private ArrayList<String> mDataList = new ArrayList<>();

    private String strMaxData = "",strMinData = "";//最大、最小电压
    /**
     * Indexes into mDataList; -1 means no cell gets that highlight.
     */
    private int iMaxLocation = -1,iMinLocation = -1;//最大、最小位置

    public DianChiNumberAdapter(Context c, ArrayList<String> list) {
        mContext = c;
        mDataList.clear();
        // The constructor does not call updateColorByMaxMin, so no cell is highlighted until
        // setDataList or an explicit call.
        mDataList.addAll(list);
    }

    public void setDataList(ArrayList<String> list) {
        mDataList.clear();
        mDataList.addAll(list);

        //设置数据后手动更新最大、最小值并刷新显示
        updateColorByMaxMin();

    }

    /**
     * Returns the internal list itself; edits made through it do not move the highlights until
     * updateColorByMaxMin runs again.
     */
    public ArrayList<String> getmDataList(){
        return mDataList;
    }

    /**
     * Finds the largest and smallest strings, stores their first positions, then calls
     * notifyDataSetChanged to redraw.
     */
    public void updateColorByMaxMin(){
        ArrayList<String> mList = new ArrayList<>();
        mList.addAll(mDataList);
        // Strings compare character by character. The order matches numeric order only while all
        // values share one format, e.g. "3.21" > "3.05".
        if (mList.isEmpty()) {//没有电芯数据时不标记
            iMaxLocation = iMinLocation = -1;
            notifyDataSetChanged();
            return;
        }
        strMaxData = Collections.max(mList);
        strMinData = Collections.min(mList);
        // When every value is equal, for example a single cell, neither highlight is shown.
        if(strMinData.equalsIgnoreCase(strMaxData)){
            iMinLocation = -1;
            iMaxLocation = -1;
        }else{
            // indexOf gives the first match: for ["3.21","3.05","3.21"] the max is at 0 and the
            // min at 1, and the second "3.21" stays plain.
            iMaxLocation = mList.indexOf(strMaxData);
            iMinLocation = mList.indexOf(strMinData);
        }
        Log.e("DianChiNumberAdapter","updateColorByMaxMin,最大电压："+strMaxData+",位置："+iMaxLocation+",最低电压："+strMinData+",位置："+iMinLocation);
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
        return position;
    }

    @Override
    public int compare(SearchResult lhs, SearchResult rhs) {
        return rhs.rssi - lhs.rssi;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_dianchi, null, false);
            // Fixes each cell at 120 by 130 pixels, not density-scaled.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(120,130);
            convertView.setLayoutParams(params);
            holder = new ViewHolder();
            holder.tvNumber = convertView.findViewById(R.id.tvNumber);
            holder.tvValue = convertView.findViewById(R.id.tvValue);
            holder.dianchilybg = convertView.findViewById(R.id.dianchilybg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvNumber.setText(""+(position+1));
        holder.tvValue.setText(mDataList.get(position));

        // Max is tested first; both can only match the same position when both are -1, which no
        // position equals.
        if(position==iMaxLocation){
            holder.tvValue.setTextColor(mContext.getResources().getColor(R.color.color_red));
            holder.dianchilybg.setBackground(mContext.getResources().getDrawable(R.drawable.dianchired));
        }else if(position==iMinLocation){
            holder.tvValue.setTextColor(mContext.getResources().getColor(R.color.color_blue_light));
            holder.dianchilybg.setBackground(mContext.getResources().getDrawable(R.drawable.dianchihui));
        }else{
            holder.tvValue.setTextColor(mContext.getResources().getColor(R.color.color_black));
            holder.dianchilybg.setBackground(mContext.getResources().getDrawable(R.drawable.dianchibai));
        }




        return convertView;
    }

    private static class ViewHolder {
        LinearLayout dianchilybg;
        TextView tvNumber, tvValue;
    }


}
