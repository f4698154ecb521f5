/*
 * Its only member is a constructor that accepts a Context and a BluetoothAdapter and uses neither.
 */
package bluetooth.otaHelp;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * 蓝牙工具：界面创建时构造；界面不向它要任何东西，所以不保存上下文和适配器
 */
public class BluetoothLeClass {

    public BluetoothLeClass(Context context, BluetoothAdapter bluetoothAdapter) {
    }
}
