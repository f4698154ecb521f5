/*
 * Lists HistoryInfo records in a RecyclerView, showing a formatted ID, a timestamp and a 1-based
 * row number. The timestamp parts are zero-padded and checked against a date pattern. A valid date
 * is shown unpadded, and an invalid one is replaced by a fixed placeholder. Tapping a row passes
 * the view and position to the OnItemClick listener.
 */
package bluetooth.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.iot.demo.R;
import com.smart.datalibrary.data.HistoryInfo;
import com.smart.datalibrary.data.http.HttpHelper;

import java.util.ArrayList;

import util.Utils;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.SlideViewHolder>{

    private Context mContext;
    private ArrayList<HistoryInfo> mList;
    /**
     * Must be set before any row is tapped; the click handler calls it without a null check.
     */
    private OnItemClick onItemClick;


    public interface OnItemClick {
        void setOnItemClick(View view, int position);
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public HistoryAdapter(Context mContext, ArrayList<HistoryInfo> list){
        this.mContext = mContext;
        this.mList = list;
    }

    @NonNull
    @Override
    public SlideViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent,false);
        SlideViewHolder holder = new SlideViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryAdapter.SlideViewHolder holder, final int position) {
        holder.tvID.setText(Utils.getHistoryID(mList.get(position).getHistoryID()));
        // Every part after the year is parsed and padded to two digits (month "3" becomes "03"),
        // giving the fixed yyyy-MM-dd HH:mm:ss shape the check uses; a non-numeric part makes
        // parseInt throw.
        String strTimeLength = mList.get(position).getYears()+"-"+String.format("%02d",Integer.parseInt(mList.get(position).getMonth()))+"-"+String.format("%02d",Integer.parseInt(mList.get(position).getDay()))+" "+
                String.format("%02d",Integer.parseInt(mList.get(position).getHours()))+":"+String.format("%02d",Integer.parseInt(mList.get(position).getMinutes()))+":"+String.format("%02d",Integer.parseInt(mList.get(position).getSeconds()));
        boolean bLegalDate = HttpHelper.isLegalDate(strTimeLength.length(), strTimeLength, "yyyy-MM-dd HH:mm:ss");
        if(bLegalDate){
            // The shown text uses the raw, unpadded parts with two spaces between date and time.
            holder.tvTime.setText(mList.get(position).getYears()+"-"+mList.get(position).getMonth()+"-"+mList.get(position).getDay()+"  "+
                    mList.get(position).getHours()+":"+mList.get(position).getMinutes()+":"+mList.get(position).getSeconds());
        }else{
            // Placeholder shown when the parts do not form a valid date.
            holder.tvTime.setText("2000-1-1 00:00:00");
        }
        holder.tvNumber.setText(""+(position+1));
        // The position captured is the one at bind time; after inserts or removals without a
        // rebind, the listener gets that older index.
        holder.llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick.setOnItemClick(view,position);
            }
        });
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class SlideViewHolder extends RecyclerView.ViewHolder{
        private TextView tvID,tvTime,tvNumber;
        private LinearLayout llItem;

        private SlideViewHolder(View itemView) {
            super(itemView);
            llItem = itemView.findViewById(R.id.llItem);
            tvID = itemView.findViewById(R.id.tvID);
            tvTime = itemView.findViewById(com.inuker.bluetooth.junhengbao.R.id.tvTime);
            tvNumber = itemView.findViewById(R.id.tvNumber);
        }
    }


}
