package bluetooth.circleprogress.utils;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes one-sheet .xlsx workbooks (Office Open XML: a zip of XML parts, cells as inline strings).
 * {@link #initExcel} starts a workbook with its head row; {@link #writeObjListToExcel2} adds a row
 * and writes the file again.
 */
public class ExcelUtil {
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
        rows.add(new ArrayList<>(values));
        write(fileName);
    }

    private static void write(String fileName) {
        String sheet = sheetNames.containsKey(fileName) ? sheetNames.get(fileName) : "Sheet1";
        StringBuilder data = new StringBuilder();
        List<List<String>> rows = sheetRows.get(fileName);
        for (int r = 0; r < rows.size(); r++) {
            data.append("<row r=\"").append(r + 1).append("\">");
            for (int c = 0; c < rows.get(r).size(); c++) {
                data.append("<c r=\"").append(column(c)).append(r + 1).append("\" t=\"inlineStr\"><is><t>")
                        .append(escape(rows.get(r).get(c))).append("</t></is></c>");
            }
            data.append("</row>");
        }
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
        String rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fileName))) {
            put(zip, "[Content_Types].xml", head
                    + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                    + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                    + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                    + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>"
                    + "<Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>"
                    + "</Types>");
            put(zip, "_rels/.rels", head
                    + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + rel + "/officeDocument\" Target=\"xl/workbook.xml\"/>"
                    + "</Relationships>");
            put(zip, "xl/workbook.xml", head
                    + "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"" + rel + "\">"
                    + "<sheets><sheet name=\"" + escape(sheet) + "\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>");
            put(zip, "xl/_rels/workbook.xml.rels", head
                    + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + rel + "/worksheet\" Target=\"worksheets/sheet1.xml\"/>"
                    + "</Relationships>");
            put(zip, "xl/worksheets/sheet1.xml", head
                    + "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>"
                    + data + "</sheetData></worksheet>");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** Column letters: 0 is A, 25 is Z, 26 is AA. */
    private static String column(int index) {
        String s = "";
        for (int i = index + 1; i > 0; i = (i - 1) / 26) {
            s = (char) ('A' + (i - 1) % 26) + s;
        }
        return s;
    }

    private static String escape(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
