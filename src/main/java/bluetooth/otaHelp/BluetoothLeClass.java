package bluetooth.otaHelp;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * 蓝牙工具：保存上下文和蓝牙适配器
 */
public class BluetoothLeClass {

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;

    public BluetoothLeClass(Context context, BluetoothAdapter bluetoothAdapter) {
        this.mContext = context;
        this.mBluetoothAdapter = bluetoothAdapter;
    }
}
