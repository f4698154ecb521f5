/*
 * Frames OTA commands and replies for the B40 OTA characteristic and writes them. The OTA threads
 * call getFrame to build a request, write to send it and getReplyData to check and unwrap the
 * device's answer. The MSG_ codes are what those threads post to the screen's handler.
 */
package bluetooth.otaHelp;

import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.CreateCtrDataHelper;

import bluetooth.ClientManager;
import bluetooth.data.BluetoothRegulate;

/**
 * B40模块OTA：组帧并写到OTA特征值。
 * 请求 8110 + 命令(0F01地址/0F02数据/0F03完成) + 字数 + 数据 + CRC，回复 5110 + 命令 + 字数 + 数据 + CRC
 */
public class WriterOperation {

    // 发给界面Handler的消息
    public static final int MSG_PROGRESS = 111;//进度，obj为百分比
    public static final int MSG_STOP = 222;//传输结束
    public static final int MSG_LOG = 333;//提示文字
    public static final int MSG_SEND_FILE = 444;//起始地址，obj为十进制字符串

    public static final String CMD_ADDR = "0F01";
    public static final String CMD_DATA = "0F02";
    public static final String CMD_FINISH = "0F03";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void write(final String mac, final byte[] data) {
        // The write is posted to the main thread and its result is ignored; the threads rely on
        // waiting for a reply instead.
        mainHandler.post(() -> ClientManager.getClient().write(mac, BluetoothRegulate.SERVICE, BluetoothRegulate.CHARACTER_OTA, data, code -> { }));
    }

    /**
     * 组帧，数据不足整字时补FF
     */
    public byte[] getFrame(String cmd, byte[] data) {
        // The data is rounded up to whole 2-byte words with 0xFF: 5 bytes become 6, and the word
        // count is 0003.
        byte[] even = new byte[(data.length + 1) / 2 * 2];
        java.util.Arrays.fill(even, (byte) 0xFF);
        System.arraycopy(data, 0, even, 0, data.length);
        // The word count goes in as four hex digits, together with the padded data as hex;
        // CreateCtrDataHelper builds the full frame from them.
        return BaseVolume.hexStringToBytes(CreateCtrDataHelper.Companion.getBinOTAData(cmd, String.format("%04X", even.length / 2), BaseVolume.bytesToHexString(even)));
    }

    public byte[] getFrame(String cmd, int value, byte[] data) {
        byte[] all = new byte[4 + data.length];
        // The value goes first as 4 big-endian bytes, e.g. address 0x1000 gives 00 00 10 00.
        all[0] = (byte) (value >> 24);
        all[1] = (byte) (value >> 16);
        all[2] = (byte) (value >> 8);
        all[3] = (byte) value;
        System.arraycopy(data, 0, all, 4, data.length);
        return getFrame(cmd, all);
    }

    /**
     * 回复的数据（十六进制），不是该命令的有效回复时为null
     */
    public String getReplyData(byte[] reply, String cmd) {
        String hex = BaseVolume.bytesToHexString(reply).toUpperCase();
        // 16 chars is the shortest possible reply: head, command, count and CRC. The CRC is
        // computed over all but the last 4 chars and compared case-insensitively.
        if (hex.length() < 16 || !hex.startsWith("5110" + cmd)
                || !BaseVolume.getCRC(hex.substring(0, hex.length() - 4)).equalsIgnoreCase(hex.substring(hex.length() - 4)))
            return null;
        // Returns what follows the count, up to the CRC; the count itself is not checked.
        // "51100F010002" + "00000400" + CRC gives "00000400".
        return hex.substring(12, hex.length() - 4);
    }
}
