/*
 * Base for the OTA threads. sendAndWait writes one frame through WriterOperation, then polls every
 * 20 ms, for up to TIMEOUT ms, for a reply that the receiving side stores in recvValue before
 * raising isResultCallBack. Clearing isRun ends any wait within one poll.
 */
package bluetooth.otaHelp;

import android.os.Handler;

/**
 * OTA线程：发送一帧后等待广播收到的回复（recvValue，isResultCallBack置位）
 */
public class OTAThread extends Thread {

    private static final int TIMEOUT = 3000;
    protected static final int RETRY = 3;

    public volatile boolean isRun = true;
    /**
     * Must be set before isResultCallBack, because the wait loop reads it as soon as it sees the
     * flag.
     */
    public volatile byte[] recvValue;
    public volatile boolean isResultCallBack = false;

    protected final Handler handler;
    protected final WriterOperation writer;
    protected final String mac;

    public OTAThread(Handler handler, WriterOperation writer, String mac) {
        this.handler = handler;
        this.writer = writer;
        this.mac = mac;
    }

    /**
     * 发送并等待回复，返回回复数据（十六进制），超时或停止时为null
     */
    protected String sendAndWait(byte[] frame, String cmd) {
        // The flag is cleared before writing, so a reply that arrived earlier is not taken as the
        // answer to this frame.
        isResultCallBack = false;
        writer.write(mac, frame);
        for (int time = 0; time < TIMEOUT && isRun; time += 20) {
            if (isResultCallBack) {
                isResultCallBack = false;
                // A reply that is not a valid answer to cmd is dropped, and the wait goes on until
                // the deadline.
                String data = writer.getReplyData(recvValue, cmd);
                if (data != null) return data;
            }
            try {
                sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }
}
