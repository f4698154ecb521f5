/*
 * Keeps each workbook's rows in memory, keyed by its file path, and rewrites the whole .xlsx from
 * those rows after every change. The file on disk therefore holds the head row plus every row
 * added since the process started, or since the last initExcel with newFile true. Sheet names sit
 * in a second map under the same key. All of this state is static and shared by every caller.
 */
package bluetooth.circleprogress.utils;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

/**
 * Writes one-sheet .xlsx workbooks with fastexcel (org.dhatim:fastexcel), cells as text.
 * {@link #initExcel} starts a workbook with its head row; {@link #writeObjListToExcel2} adds a row
 * and writes the file again.
 */
public class ExcelUtil {
    /**
     * Entries live for the life of the process; nothing here removes one.
     */
    private static final Map<String, String> sheetNames = new HashMap<>();
    private static final Map<String, List<List<String>>> sheetRows = new HashMap<>();

    /**
     * Starts the workbook fileName with the sheet sheetName whose first row is head.
     * colName and colWidth are not used (callers pass null); newFile false keeps rows already added.
     */
    public static void initExcel(String fileName, String[] colName, String[] colWidth, String sheetName, String[] head,
                                 boolean newFile) {
        List<List<String>> rows = sheetRows.get(fileName);
        if (newFile || rows == null) {
            rows = new ArrayList<>();
            // The head is copied into a new list, so later changes to the caller's array do not
            // reach the sheet.
            rows.add(new ArrayList<>(Arrays.asList(head)));
            sheetRows.put(fileName, rows);
        }
        sheetNames.put(fileName, sheetName);
        write(fileName);
    }

    /** Adds values as the next row of the workbook fileName (started or not) and writes it. */
    public static void writeObjListToExcel2(List<String> values, String fileName, Context context, int sheetIndex) {
        List<List<String>> rows = sheetRows.get(fileName);
        if (rows == null) {
            rows = new ArrayList<>();
            sheetRows.put(fileName, rows);
        }
        // Copying the values means later changes to the caller's list do not alter this row.
        rows.add(new ArrayList<>(values));
        write(fileName);
    }

    private static void write(String fileName) {
        // A workbook that only ever received rows, without initExcel, gets the sheet name Sheet1
        // and no head row.
        String sheet = sheetNames.containsKey(fileName) ? sheetNames.get(fileName) : "Sheet1";
        List<List<String>> rows = sheetRows.get(fileName);
        // The file is recreated from all rows each time, so each write costs more as rows pile up.
        // An IOException is only printed: callers are not told, and the rows stay in memory for
        // the next write.
        try (OutputStream out = new FileOutputStream(fileName)) {
            // The two strings are the application name and version that fastexcel records in the
            // workbook.
            Workbook workbook = new Workbook(out, "bms-app", "1.0");
            Worksheet worksheet = workbook.newWorksheet(sheet);
            for (int r = 0; r < rows.size(); r++) {
                for (int c = 0; c < rows.get(r).size(); c++) {
                    // Every cell is written as a string, so numbers appear as text in the sheet.
                    worksheet.value(r, c, rows.get(r).get(c));
                }
            }
            workbook.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
