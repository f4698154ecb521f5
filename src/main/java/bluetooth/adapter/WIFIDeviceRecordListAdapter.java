/*
 * Lists cloud device records with an online or offline icon and label, the nickname and the device
 * name. A state icon shows whether the device is already in a group. Taps on the row, taps on the
 * state icon and long presses on the row each go to their own OnItemClick callback with the row
 * position. Rows are recycled through a ViewHolder kept in the view tag.
 */
package bluetooth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.iot.demo.R;
import com.aliyun.iot.ilop.demo.page.bean.CKDeviceInfoBean;

import java.util.Comparator;
import java.util.List;

public class WIFIDeviceRecordListAdapter extends BaseAdapter implements Comparator<CKDeviceInfoBean> {
    private Context mContext;
    /**
     * Must be set before any interaction; all three handlers call it without a null check.
     */
    private OnItemClick onItemClick;
    /**
     * The caller's list is stored without copying, so its later changes show after
     * notifyDataSetChanged.
     */
    private List<CKDeviceInfoBean> mDataList;

    public interface OnItemClick {
        void setOnItemStateClick(int position);
        void setOnItemClick(int position);
        void setOnItemLongClick(int position);
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public WIFIDeviceRecordListAdapter(Context c, List<CKDeviceInfoBean> list) {
        mContext = c;
        mDataList = list;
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
    public int compare(CKDeviceInfoBean lhs, CKDeviceInfoBean rhs) {
        return mDataList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.wifi_device_rdcord_list_item, null, false);
            holder = new ViewHolder();
            holder.llWIFI = convertView.findViewById(R.id.llWIFI);
            holder.imgWIFI = convertView.findViewById(R.id.imgWIFI);
            holder.tvName = convertView.findViewById(R.id.tvName);
            holder.tvState = convertView.findViewById(R.id.tvState);
            holder.tvID = convertView.findViewById(R.id.tvID);
            holder.imgState = convertView.findViewById(R.id.imgState);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only status 1 counts as online; any other value, including 0 or an unknown code, shows
        // the offline icon, text and grey colour.
        if(mDataList.get(position).getStatus()==1){
            holder.imgWIFI.setImageResource(R.drawable.wifi_online);
            holder.tvState.setText(mContext.getString(R.string.zai_xian));
            holder.tvState.setTextColor(mContext.getResources().getColor(R.color.color_blue_light));
        }else{
            holder.imgWIFI.setImageResource(R.drawable.wifi_offline);
            holder.tvState.setText(mContext.getString(R.string.li_xian));
            holder.tvState.setTextColor(mContext.getResources().getColor(R.color.gray_9C9C9C));
        }

        // Grouped devices get the subtract icon and others the add icon; both branches set an
        // image so a recycled row never keeps the old one.
        if(mDataList.get(position).isSetGrouping()){
            holder.imgState.setImageResource(R.drawable.img_gray_subtract);
        }else{
            holder.imgState.setImageResource(R.drawable.tianjiat);
        }

        holder.tvName.setText(mDataList.get(position).getNickName());
        holder.tvID.setText("DeviceName: "+mDataList.get(position).getDeviceName());

        // Handlers are set again on every bind so a recycled row reports its current position.
        holder.llWIFI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick.setOnItemClick(position);
            }
        });

        holder.imgState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick.setOnItemStateClick(position);
            }
        });

        holder.llWIFI.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onItemClick.setOnItemLongClick(position);
                // Returning true consumes the long press, so the row's click callback does not
                // also run.
                return true;
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        LinearLayout llWIFI;
        ImageView imgWIFI,imgState;
        TextView tvName, tvState,tvID;
    }


}
