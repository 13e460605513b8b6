package cz.talretro.stapler.export.xml2xls;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Element;

import cz.talretro.stapler.export.XmlRecords;

/**
 * Prevede exportovane XML na sesit XLS nebo XLSX: jeden list pojmenovany podle zaznamu, prvni
 * radek jmena vlastnosti, dalsi radky zaznamy. Cisla ({@code 12}, {@code -3.50}, ne {@code 007})
 * se zapisi jako ciselne bunky, {@code true}/{@code false} jako logicke, ostatni jako text.
 */
public class Xml2XlsWriter {

    /**
     * No leading zeros, so codes like 007 stay text and keep their zeros. There is no sign other
     * than '-' and no exponent. At most 15 integer digits, which a double holds exactly.
     */
    private static final Pattern CISLO = Pattern.compile("-?(0|[1-9]\\d{0,14})(\\.\\d{1,10})?");

    private final boolean xlsx;

    /**
     * @param xlsx true pro XLSX (Office Open XML), false pro XLS (BIFF8)
     */
    public Xml2XlsWriter(boolean xlsx) {
        this.xlsx = xlsx;
    }

    /**
     * @param root korenovy element exportu
     * @param out kam zapsat sesit (nezavira se)
     */
    public void write(Element root, OutputStream out) throws IOException {
        XmlRecords data = new XmlRecords(root);
        // try-with-resources closes the workbook; out stays open.
        try (Workbook workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook()) {
            // Named after the first record element, or after the root when there are no records.
            // createSafeSheetName replaces characters not allowed in sheet names and shortens the
            // name to 31 characters.
            String sheetName = data.recordName != null ? data.recordName : root.getNodeName();
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
            // Columns are the union of all records' properties in first-seen order, unlike the DBF
            // export, which uses only the first record.
            List<String> columns = new ArrayList<>(data.columns);
            Row header = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) {
                header.createCell(i).setCellValue(columns.get(i));
            }
            int rowIndex = 1;
            for (Map<String, String> record : data.records) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < columns.size(); i++) {
                    String value = record.get(columns.get(i));
                    // A property missing from a record leaves its cell absent, so it shows as
                    // blank.
                    if (value != null) {
                        setValue(row.createCell(i), value);
                    }
                }
            }
            workbook.write(out);
        }
    }

    private static void setValue(Cell cell, String value) {
        if (CISLO.matcher(value).matches()) {
            cell.setCellValue(new BigDecimal(value).doubleValue());
        } else if ("true".equals(value) || "false".equals(value)) {
            cell.setCellValue(Boolean.parseBoolean(value));
        } else {
            cell.setCellValue(value);
        }
    }
}
