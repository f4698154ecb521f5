/*
 * Sends a firmware file in packets over the OTA channel. Each packet is framed with its offset as
 * the value, and the device's reply names the offset to send next, so the device can step forward,
 * repeat a packet or move back. Progress goes to the handler as MSG_PROGRESS. Once the end is
 * reached, a finish command is sent, and MSG_STOP "OK" or MSG_LOG reports the outcome. A stop
 * through isRun ends the thread without any message.
 */
package bluetooth.otaHelp;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * 从起始地址按包发送固件，每包等设备回复下一包地址（可要求重发），最后发送完成命令
 */
public class SendOTAFileThread extends OTAThread {

    private final File file;
    private final int startAddr;
    private final int packetSize;

    public SendOTAFileThread(Handler handler, WriterOperation writer, String mac, File file, int startAddr, int packetSize) {
        super(handler, writer, mac);
        this.file = file;
        this.startAddr = startAddr;
        this.packetSize = packetSize;
    }

    @Override
    public void run() {
        isRun = true;
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            handler.obtainMessage(WriterOperation.MSG_LOG, "OTA: " + e.getMessage()).sendToTarget();
            return;
        }
        int addr = startAddr;
        int retry = 0;
        while (isRun && addr < data.length) {
            // The last packet may be shorter than packetSize; WriterOperation pads an odd length
            // with FF.
            byte[] packet = Arrays.copyOfRange(data, addr, Math.min(data.length, addr + packetSize));
            String reply = sendAndWait(writer.getFrame(WriterOperation.CMD_DATA, addr, packet), WriterOperation.CMD_DATA);
            if (reply == null || reply.length() < 8) {
                // Up to RETRY consecutive failures are resent, so a packet gets four sends before
                // the loop gives up. Any valid reply resets the count.
                if (++retry > RETRY) break;
                continue;
            }
            retry = 0;
            addr = (int) Long.parseLong(reply.substring(0, 8), 16);
            // Long arithmetic keeps addr × 100 from overflowing; addr 51200 of 102400 gives 50.
            handler.obtainMessage(WriterOperation.MSG_PROGRESS, (int) (Math.min(addr, data.length) * 100L / data.length)).sendToTarget();
        }
        if (!isRun) return;
        // The finish command carries the file length and is sent only once the device asked for an
        // offset at or past the end. Its reply data must start with AA to count as success.
        String result = addr < data.length ? null
                : sendAndWait(writer.getFrame(WriterOperation.CMD_FINISH, data.length, new byte[0]), WriterOperation.CMD_FINISH);
        if (result != null && result.startsWith("AA"))
            handler.obtainMessage(WriterOperation.MSG_STOP, "OK").sendToTarget();
        else
            handler.obtainMessage(WriterOperation.MSG_LOG, "OTA: failed at " + addr).sendToTarget();
    }
}
