/*
 * Manages one pack's BLE link through the shared ClientManager client. The constructor starts
 * connectDevice, which chains connect, MTU request and notification setup, reporting each step to
 * OnConnectListener. Notifications are routed by characteristic: name replies go to onChangeName,
 * OTA-channel bytes to onNotifyOTA, and everything else to receiveData. receiveData joins text
 * lines and hex frames across notifications and hands each frame to DataAnalysisHelper. Every send
 * goes through write, which arms a reply timeout that any complete reply cancels. Link changes are
 * posted as MessageWrap on EventBus, and close makes every later callback a no-op.
 */
package bluetooth.data;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.data.MessageWrap;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import bluetooth.ClientManager;

/**
 * 一个电池包的蓝牙连接：连接、开通知、发送指令，收到的数据帧拼包后交给DataAnalysisHelper解析
 */
public class BluetoothRegulate {

    private static final String TAG = "BluetoothRegulate";

    // 电池包蓝牙模块的服务和特征值
    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTER_DATA = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");//数据：写指令，通知回复
    public static final UUID CHARACTER_NAME = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");//改名："?"查询，通知当前名称
    public static final UUID CHARACTER_OTA = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");//B40模块的OTA通道

    /**
     * The MTU is requested after connecting, and notification setup runs only if this request
     * succeeds.
     */
    private static final int MTU = 247;
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Milliseconds after a successful data write before onSendOutTime fires, unless a complete
     * reply has arrived in the meantime.
     */
    private static final int SEND_TIMEOUT = 5000;

    private final String mac;
    private final Context mContext;
    private final OnConnectListener listener;
    private final BluetoothClient mClient = ClientManager.getClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UUID mCharacterName = null;//支持改名时为改名特征值
    private boolean b40 = false;
    /**
     * Set only by the data characteristic's notify response; isConnected needs it as well as the
     * link status.
     */
    private boolean notifyReady = false;
    /**
     * Every callback checks this first, so results from this connection that arrive after close
     * are dropped; connectDevice clears it again.
     */
    private boolean closed = false;
    /**
     * The name last sent with sendChangeName. It is compared with the next name notification and
     * then cleared.
     */
    private String changeName = null;
    /**
     * Hex text of received bytes that do not yet make a whole frame. It persists across
     * notifications.
     */
    private String hexBuffer = "";
    private String textBuffer = "";

    public BluetoothRegulate(String mac, Context context, OnConnectListener listener) {
        this.mac = mac;
        this.mContext = context;
        this.listener = listener;
        connectDevice();
    }

    private final BleConnectStatusListener statusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String address, int status) {
            if (closed) return;
            boolean connected = status == Constants.STATUS_CONNECTED;
            if (!connected) {//断开只通过MessageWrap通知，界面决定清除还是重连
                // A drop clears notifyReady, so isConnected turns false. It also cancels any
                // pending timeout, so no stale onSendOutTime fires.
                notifyReady = false;
                handler.removeCallbacks(outTime);
            }
            // Every status change, up or down, is posted as a MessageWrap on the default EventBus.
            EventBus.getDefault().post(new MessageWrap(mac, connected));
        }
    };

    private final Runnable outTime = new Runnable() {
        @Override
        public void run() {
            // The false flag means no complete reply came within SEND_TIMEOUT of the last data
            // write.
            if (!closed) listener.onSendOutTime(mac, false);
        }
    };

    /**
     * 连接：连接 -> MTU -> 服务 -> 开通知，每一步结果回调给监听
     */
    public void connectDevice() {
        closed = false;
        // Removing and then re-adding the listener lets connectDevice run again for a reconnect
        // with this same listener object.
        mClient.unregisterConnectStatusListener(mac, statusListener);
        mClient.registerConnectStatusListener(mac, statusListener);
        mClient.connect(mac, new BleConnectOptions(CONNECT_TIMEOUT), (code, profile) -> {
            if (closed) return;
            listener.onBLEConnect(mac, code == Constants.REQUEST_SUCCESS);
            if (code != Constants.REQUEST_SUCCESS) return;
            // Each step runs only after the previous one succeeded. A failure is reported as false
            // and ends the chain there.
            mClient.requestMtu(mac, MTU, (mtuCode, mtu) -> {
                if (closed) return;
                listener.onSetMTU(mac, mtuCode == Constants.REQUEST_SUCCESS);
                if (mtuCode == Constants.REQUEST_SUCCESS) openNotify(profile);
            });
        });
    }

    private void openNotify(BleGattProfile profile) {
        // Without the data characteristic no notifications are set up, and notifyReady stays
        // false.
        boolean hasData = profile.containsCharacter(SERVICE, CHARACTER_DATA);
        listener.onGetSever(mac, hasData);
        if (!hasData) return;
        mCharacterName = profile.containsCharacter(SERVICE, CHARACTER_NAME) ? CHARACTER_NAME : null;
        b40 = profile.containsCharacter(SERVICE, CHARACTER_OTA);
        // The name and OTA notifications share notifyResponse, whose onResponse ignores the
        // result. Only the data channel's result decides notifyReady.
        if (mCharacterName != null) mClient.notify(mac, SERVICE, CHARACTER_NAME, notifyResponse);
        if (b40) mClient.notify(mac, SERVICE, CHARACTER_OTA, notifyResponse);
        mClient.notify(mac, SERVICE, CHARACTER_DATA, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                notifyResponse.onNotify(service, character, value);
            }

            @Override
            public void onResponse(int code) {
                if (closed) return;
                notifyReady = code == Constants.REQUEST_SUCCESS;
                listener.onNotifyRsp(mac, notifyReady, String.valueOf(code));
            }
        });
    }

    private final BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            if (closed) return;
            if (CHARACTER_NAME.equals(character)) {
                String name = new String(value, StandardCharsets.UTF_8);
                // Success means no change was pending, the pending write was the "?" query, or the
                // device reports the requested name. After sendChangeName("BMS1"), a notification
                // of "BMS1" gives true and "OLD" gives false.
                listener.onChangeName(mac, changeName == null || changeName.equals("?") || changeName.equals(name), name);
                changeName = null;
            } else if (CHARACTER_OTA.equals(character)) {
                listener.onNotifyOTA(mac, true, value);
            } else {
                receiveData(value);
            }
        }

        @Override
        public void onResponse(int code) {
        }
    };

    /**
     * 数据拼包：文本回复以"\r\n"结束，数据帧按帧头确定长度
     */
    private void receiveData(byte[] value) {
        // Text mode starts only between hex frames, with a notification whose first byte is '+',
        // and lasts until the line ends. Text and frame bytes therefore never share a buffer.
        if (hexBuffer.isEmpty() && (!textBuffer.isEmpty() || (value.length > 0 && value[0] == '+'))) {
            textBuffer += new String(value, StandardCharsets.UTF_8);
            if (textBuffer.endsWith("\r\n")) {
                // trim drops the \r\n. A "+PRODUCTINFO:" line is broadcast with the text after its
                // 13-character prefix as PID and this MAC as BLE_MAC; any complete line also
                // cancels the timeout.
                String text = textBuffer.trim();
                textBuffer = "";
                handler.removeCallbacks(outTime);
                if (text.startsWith("+PRODUCTINFO:")) {
                    mContext.sendBroadcast(new Intent("BROADCAST_SEND_PID").putExtra("PID", text.substring(13)).putExtra("BLE_MAC", mac));
                }
            }
            return;
        }
        hexBuffer += BaseVolume.bytesToHexString(value).toUpperCase();
        // Lengths are counted in hex characters. Each pass needs the head plus the next byte (6
        // chars) to choose a frame length.
        while (hexBuffer.length() >= 6) {
            String head = hexBuffer.substring(0, 4);
            int length;
            if (head.equals("D203") || head.equals("5103")) {
                // A frame is head, byte count, data and a 4-char CRC: count 04 gives 6 + 8 + 4 =
                // 18 chars, i.e. 9 bytes.
                length = 6 + Integer.parseInt(hexBuffer.substring(4, 6), 16) * 2 + 4;
            } else if (head.equals("5110") && hexBuffer.startsWith("0F", 4)) {
                // The word count sits in chars 8 to 11, so 12 chars must be present first. Each
                // word is 4 chars: count 0002 gives 12 + 8 + 4 = 24 chars.
                if (hexBuffer.length() < 12) break;
                length = 12 + Integer.parseInt(hexBuffer.substring(8, 12), 16) * 4 + 4;
            } else if (head.equals("D206") || head.equals("D210") || head.equals("5110")) {
                length = 16;
            } else if (head.startsWith("A5")) {
                length = 26;
            } else {
                // An unknown head drops one byte, and parsing resynchronises on the next byte.
                hexBuffer = hexBuffer.substring(2);
                continue;
            }
            // A partial frame stays buffered until later notifications complete it; any complete
            // frame cancels the timeout.
            if (hexBuffer.length() < length) break;
            String frame = hexBuffer.substring(0, length);
            hexBuffer = hexBuffer.substring(length);
            handler.removeCallbacks(outTime);
            Log.e(TAG, "receive " + mac + ": " + frame);
            DataAnalysisHelper.getInstance(mContext).analysisPressValueByCan(mac, frame);
            if (head.equals("5103") || (head.equals("5110") && !frame.startsWith("0F", 4))) {//32位读写回复
                MessgageouerEvent event = new MessgageouerEvent();
                event.setMac(mac);
                event.setStradta(frame);
                EventBus.getDefault().post(event);
            }
        }
    }

    private void write(UUID character, byte[] data) {
        mClient.write(mac, SERVICE, character, data, code -> {
            if (closed) return;
            listener.onSendDataResult(mac, code == Constants.REQUEST_SUCCESS);
            // Only successful writes to the data characteristic start or restart the timeout, so
            // the window runs from the latest such write. Name writes and failed writes never arm
            // it.
            if (code == Constants.REQUEST_SUCCESS && CHARACTER_DATA.equals(character)) {
                handler.removeCallbacks(outTime);
                handler.postDelayed(outTime, SEND_TIMEOUT);
            }
        });
    }

    /**
     * 发送十六进制指令
     */
    public void startSendData(String hexData) {
        write(CHARACTER_DATA, BaseVolume.hexStringToBytes(hexData));
    }

    public void startSendData(byte[] data) {
        write(CHARACTER_DATA, data);
    }

    /**
     * 发送8110/8103（32位）指令
     */
    public void startSendData2(String hexData) {
        // Sent exactly like startSendData; its 5103 and 5110 replies are the ones receiveData also
        // posts as MessgageouerEvent.
        write(CHARACTER_DATA, BaseVolume.hexStringToBytes(hexData));
    }

    /**
     * 发送文本指令，如"AT+PRODUCTINFO=?"查询PID
     */
    public void sendCheckPID(String command) {
        write(CHARACTER_DATA, command.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 修改蓝牙名称，"?"为查询
     */
    public void sendChangeName(String name) {
        // Without a name characteristic the call does nothing, and no onChangeName follows.
        if (mCharacterName == null) return;
        changeName = name;
        write(mCharacterName, name.getBytes(StandardCharsets.UTF_8));
    }

    public boolean isConnected() {
        return notifyReady && mClient.getConnectStatus(mac) == Constants.STATUS_DEVICE_CONNECTED;
    }

    /**
     * 是否为带OTA通道的B40模块
     */
    public boolean isB40() {
        return b40;
    }

    public void close() {
        // Setting closed first makes every callback still in flight return early. The status
        // listener is removed before disconnecting.
        closed = true;
        notifyReady = false;
        handler.removeCallbacks(outTime);
        mClient.unregisterConnectStatusListener(mac, statusListener);
        mClient.disconnect(mac);
    }

    public interface OnConnectListener {
        void onBLEConnect(String mac, boolean state);

        void onSetMTU(String mac, boolean state);

        void onGetSever(String mac, boolean state);

        void onSendDataResult(String mac, boolean state);

        void onNotifyRsp(String mac, boolean state, String code);

        void onNotifyOTA(String mac, boolean state, byte[] data);

        void onSendOutTime(String mac, boolean state);

        void onChangeName(String mac, boolean state, String name);
    }
}
