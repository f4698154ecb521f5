/*
 * Static helpers: one formats a state-of-charge value for display; the others read an asset fully
 * into memory and derive its length or a copy in the cache folder from it. Read failures come back
 * as null, 0 or "" instead of exceptions.
 */
package bluetooth.circleprogress.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Helpers for the gauges and for firmware files shipped as assets.
 */
public class MiscUtil {

    /** The state of charge as text with one decimal, e.g. 55.3f gives "55.3". */
    public static String getSOCData(float soc) {
        // Locale.US keeps the decimal separator a dot whatever the device locale. The value is
        // rounded to one place, e.g. 99.96f gives "100.0".
        return String.format(Locale.US, "%.1f", soc);
    }

    /** The whole content of an asset, or null when it cannot be read. */
    public static byte[] getFileArrayFromAssetsByFileName(String fileName, Context context) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The asset is read in 4 KB chunks until read returns -1, so the whole asset ends up
            // in memory.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The length in bytes of an asset, 0 when it cannot be read. */
    public static int getFileLength(String fileName, Context context) {
        // The entire asset is read just to count its bytes.
        byte[] data = getFileArrayFromAssetsByFileName(fileName, context);
        return data == null ? 0 : data.length;
    }

    /** Copies an asset into the cache folder and returns the copy's path ("" on failure). */
    public static String copyAssetGetFilePath(String fileName, Context context) {
        byte[] data = getFileArrayFromAssetsByFileName(fileName, context);
        if (data == null) return "";
        // A file of the same name already in the cache is overwritten. A name with folders needs
        // those folders to exist in the cache; otherwise the write fails and "" is returned.
        File file = new File(context.getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
