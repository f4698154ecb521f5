/*
 * Reads a whole file into a byte array sized from the file's length. It fills the array with
 * repeated reads until the array is full or the stream ends.
 */
package alterio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers.
 */
public class FileUtil {

    /** The whole content of file, or an empty array when it can't be read. */
    public static byte[] readFileStream(File file) {
        // File.length() is 0 for a missing file, so the buffer is empty and the failing open then
        // returns an empty array.
        byte[] buffer = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                // If the stream ends early, the rest of the buffer stays zero and the full-size
                // array is still returned.
                if (n < 0) break;
                read += n;
            }
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }
}
