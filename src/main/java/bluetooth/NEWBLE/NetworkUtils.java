/*
 * Two additive checksums. makeCheckSum works on hex text and returns two hex digits. SumCheck
 * works on raw bytes and returns a big-endian field of a chosen width.
 */
package bluetooth.NEWBLE;

/**
 * Checksums of the firmware-upgrade frames and files.
 */
public class NetworkUtils {

    /**
     * 8-bit sum of the bytes written as hex text, as two upper-case hex digits: "A5FF01" gives
     * (0xA5 + 0xFF + 0x01) mod 256 = "A5".
     */
    public static String makeCheckSum(String hex) {
        int sum = 0;
        // i + 1 < length drops a trailing odd character, so "A5F" sums only A5.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return String.format("%02X", sum & 0xFF);
    }

    /**
     * Sum of all bytes of data (unsigned) as a big-endian number of len bytes; higher bytes of the
     * sum are dropped.
     */
    public static byte[] SumCheck(byte[] data, int len) {
        long sum = 0;
        for (byte b : data) {
            // & 0xFF reads the byte as unsigned, so 0xFF adds 255, not -1.
            sum += b & 0xFF;
        }
        byte[] result = new byte[len];
        // Filling from the last index makes the field big-endian: sum 0x1234 gives {0x34} with len
        // 1 and {0x00, 0x12, 0x34} with len 3.
        for (int i = len - 1; i >= 0; i--) {
            result[i] = (byte) (sum & 0xFF);
            sum >>= 8;
        }
        return result;
    }
}
