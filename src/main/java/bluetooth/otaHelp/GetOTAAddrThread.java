/*
 * Asks the device for the OTA start address, sending the firmware length up to RETRY times through
 * sendAndWait. The address goes to the handler as MSG_SEND_FILE; if every try fails while the
 * thread is still running, an MSG_LOG is posted instead.
 */
package bluetooth.otaHelp;

import android.os.Handler;

/**
 * 发送固件长度，取得设备要求的起始地址，交给Handler（MSG_SEND_FILE）开始发文件
 */
public class GetOTAAddrThread extends OTAThread {

    private final int fileLength;

    public GetOTAAddrThread(Handler handler, WriterOperation writer, String mac, int fileLength) {
        super(handler, writer, mac);
        this.fileLength = fileLength;
    }

    @Override
    public void run() {
        isRun = true;
        for (int i = 0; i < RETRY && isRun; i++) {
            String data = sendAndWait(writer.getFrame(WriterOperation.CMD_ADDR, fileLength, new byte[0]), WriterOperation.CMD_ADDR);
            if (data != null && data.length() >= 8) {
                // The first 8 hex chars of the reply data are the 32-bit address, passed on as
                // decimal text: "00000400" gives "1024".
                handler.obtainMessage(WriterOperation.MSG_SEND_FILE, String.valueOf(Long.parseLong(data.substring(0, 8), 16))).sendToTarget();
                return;
            }
        }
        if (isRun) handler.obtainMessage(WriterOperation.MSG_LOG, "OTA: no reply").sendToTarget();
    }
}
