/*
 * Feeds a list view with Bluetooth scan results, one row per SearchResult, showing the device name
 * and a state icon chosen from the result's state code 0 to 4. Rows are recycled through a
 * ViewHolder kept in each view's tag, so every bind must reset visibility, alpha and animation for
 * its state. Tapping a row hands the result to the hosting MainBLEListActivity. Tapping the state
 * icon reports address, state and position to the OnItemClick listener. The class also serves as a
 * Comparator that puts the stronger RSSI first.
 */
package bluetooth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bluetooth.NEWBLE.MainBLEListActivity;

import com.aliyun.iot.demo.R;
import com.inuker.bluetooth.library.search.SearchResult;

import java.util.Comparator;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter implements Comparator<SearchResult> {
    private Context mContext;
    /**
     * Must be set through setOnItemClick before any state icon is tapped; the click handler calls
     * it without a null check.
     */
    private OnItemClick onItemClick;
    /**
     * The caller's list is stored as is, not copied, so later changes to it show up after
     * notifyDataSetChanged, and click handlers read it by position when the click happens.
     */
    private List<SearchResult> mDataList;

    public interface OnItemClick {
        void setOnItemStateClick(String address, int strStatus, int position);
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public DeviceListAdapter(Context c, List<SearchResult> list) {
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
    public int compare(SearchResult lhs, SearchResult rhs) {
        return rhs.rssi - lhs.rssi;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh view inflates the layout and looks up the children; a recycled view reuses
        // the holder from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_list_item, null, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.mac = (TextView) convertView.findViewById(R.id.mac);
            holder.imgState = (ImageView) convertView.findViewById(R.id.imgState);
            holder.imgAwait = (ImageView) convertView.findViewById(R.id.imgAwait);
            holder.imgBLE = (ImageView) convertView.findViewById(R.id.imgBLE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SearchResult result = (SearchResult) getItem(position);
        holder.name.setText(result.getNameLong());
        //声明一个RotateAnimation类型的变量，它的参数依次是如下：
        //fromDegrees：动画起始时的旋转角度；toDegrees：动画旋转到的角度；pivotXType：旋转中心点X坐标的类型；pivotXValue：旋转中心点X坐标；pivotYType：旋转中心点Y坐标的类型；pivotYValue：旋转中心点y坐标；
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // A new animation is built on each bind; the 0.5 relative pivots turn the icon about its
        // own center, one full turn per 2000 ms.
        LinearInterpolator lir = new LinearInterpolator();
        rotate.setInterpolator(lir); // 设置插值器
        rotate.setDuration(2000); // 设置动画持续周期
        // -1 is Animation.INFINITE, so the icon keeps spinning until clearAnimation runs in
        // another state.
        rotate.setRepeatCount(-1); // 设置重复次数
        rotate.setFillAfter(true); // 动画执行完后是否停留在执行完的状态
        rotate.setStartOffset(10); // 执行前的等待时间

        //0未连接蓝牙(灰色状态)；1连接中(动画状态)；2已连接未添加到设备列表(未添加图片A状态)；3以连接且已添加设备列表（灰色图片B状态）；4（已连接 未上报则不能添加（禁止点击 变灰））
        switch (mDataList.get(position).getState()) {
            case 0:
                holder.imgState.setVisibility(View.VISIBLE);
                holder.imgAwait.setVisibility(View.GONE);
                // A recycled row may still carry the spinner from a row in state 1 or 4, so it is
                // stopped here as well as hidden.
                holder.imgAwait.clearAnimation();
                holder.imgState.setImageResource(R.drawable.tianjiat);
                holder.name.setAlpha(1);
                holder.imgBLE.setAlpha(255);
                break;
            case 1://连接中需要旋转的图标
                holder.imgState.setVisibility(View.GONE);
                holder.imgAwait.setVisibility(View.VISIBLE);
                holder.imgAwait.startAnimation(rotate);
                holder.name.setAlpha(1);
                holder.imgBLE.setAlpha(255);
                break;
            case 2://已连接未添加到设备列表
                // Recorded (已添加到设备列表) or not, the row is shown at full strength.
                holder.name.setAlpha(1);
                holder.imgBLE.setAlpha(255);
                holder.imgState.setVisibility(View.VISIBLE);
                holder.imgAwait.setVisibility(View.GONE);
                holder.imgAwait.clearAnimation();
                holder.imgState.setImageResource(R.drawable.shanchuweitianjia);
                break;
            case 3://已连接且已添加设备列表
                // When the device is recorded, the row is dimmed (text alpha 0.5, icon alpha 125
                // of 255) and the icon offers removal; otherwise it offers adding at full
                // strength.
                if(mDataList.get(position).isRecord()){//已添加到设备列表//是同一设备
                    holder.imgState.setImageResource(R.drawable.shanchuweitianjia);//删除图标
                    holder.name.setAlpha(0.5f);
                    holder.imgBLE.setAlpha(125);
                }else{
                    holder.imgState.setImageResource(R.drawable.tianjiat);//添加图标
                    holder.name.setAlpha(1);
                    holder.imgBLE.setAlpha(255);
                }
                holder.imgState.setVisibility(View.VISIBLE);
                holder.imgAwait.setVisibility(View.GONE);
                holder.imgAwait.clearAnimation();
                break;
            case 4://未上报信息，不能添加,置灰
                // Same spinner as state 1, but the row is dimmed to show it cannot be added yet.
                holder.imgState.setVisibility(View.GONE);
                holder.imgAwait.setVisibility(View.VISIBLE);
                holder.imgAwait.startAnimation(rotate);
                holder.name.setAlpha(0.5f);
                holder.imgBLE.setAlpha(125);
                break;
        }

        // Listeners are set again on every bind because a recycled view would otherwise keep the
        // handler for the row it showed before; the cast requires the adapter's Context to be a
        // MainBLEListActivity.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainBLEListActivity)mContext).onItemSelectClick(mDataList.get(position));
            }
        });

        holder.imgState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Address and state are read at click time, so a state changed after binding is
                // reported as it is now.
                onItemClick.setOnItemStateClick(mDataList.get(position).getAddress(),mDataList.get(position).getState(),position);

            }
        });

        return convertView;
    }

    private static class ViewHolder {
        ImageView imgState,imgAwait,imgBLE;
        TextView name, mac;
    }


}
