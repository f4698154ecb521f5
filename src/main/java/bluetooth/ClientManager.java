/*
 * Hands out one shared BluetoothClient. The client is created lazily and rebuilt whenever
 * BluetoothContext.get() returns a different object from the one it was built with.
 */
package bluetooth;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.BluetoothContext;

/**
 * 蓝牙客户端管理：整个应用共用一个BluetoothClient
 */
public class ClientManager {

    private static BluetoothClient mClient;
    private static Context mContext;

    /**
     * synchronized, so concurrent calls build at most one client per context.
     */
    public static synchronized BluetoothClient getClient() {
        // The contexts are compared by reference, not with equals.
        if (mClient == null || mContext != BluetoothContext.get()) {//应用重新启动时换新的客户端
            mContext = BluetoothContext.get();
            mClient = new BluetoothClient(mContext);
        }
        return mClient;
    }
}
