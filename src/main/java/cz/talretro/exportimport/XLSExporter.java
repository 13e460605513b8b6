/*
 * Builds a single-sheet XLS or XLSX workbook in memory, with callers placing header and value
 * cells by row and column index. The cell format is chosen when a value is written. It comes from
 * the value's Java type and from the column's entry in the column-type list, so setColumnTypes
 * must be called before the values are written. Format styles are created once per format string
 * and shared through a map, so cells with the same format reuse one style object.
 */
package cz.talretro.exportimport;

import cz.talretro.config.WSValSetting;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Jednoducha tabulka XLS/XLSX: radek zahlavi a bunky hodnot; format bunek sloupce (datum,
 * cislo s desetinnymi misty) dava typ vlastnosti sloupce.
 */
public class XLSExporter {

    private final Sheet sheet;
    private final Workbook workbook;
    private final CellStyle headerStyle;
    private final Map<String, CellStyle> styles = new HashMap<>();
    /**
     * Starts empty, so until setColumnTypes is called every column is untyped.
     */
    private List<WSValSetting> columnTypes = new ArrayList<>();

    /**
     * @param isXlsx zda psat XLSX (jinak XLS)
     */
    public XLSExporter(boolean isXlsx) {
        workbook = isXlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        sheet = workbook.createSheet();
        headerStyle = workbook.createCellStyle();
        Font bold = workbook.createFont();
        bold.setBold(true);
        headerStyle.setFont(bold);
    }

    /**
     * @param columnTypes nastaveni vlastnosti sloupcu v poradi sloupcu; polozka muze byt null
     */
    public void setColumnTypes(List<WSValSetting> columnTypes) {
        this.columnTypes = columnTypes;
    }

    public void writeHeader(int rowIndex, int colIndex, String text) {
        Cell cell = cell(rowIndex, colIndex);
        cell.setCellValue(text);
        cell.setCellStyle(headerStyle);
    }

    /**
     * Zapise hodnotu; null necha bunku prazdnou.
     */
    public void write(int rowIndex, int colIndex, Object value) {
        // A null value returns before any cell is created, so the position stays empty.
        if (value == null) {
            return;
        }
        Cell cell = cell(rowIndex, colIndex);
        // Columns beyond the end of the list, and null entries, count as untyped. Untyped numbers
        // get no number format, and untyped dates pick the time part by value class.
        WSValSetting type = colIndex < columnTypes.size() ? columnTypes.get(colIndex) : null;
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
            // A value of -1 means the cell keeps the default style. A numeric column with 2
            // decimals gets format "0.00", and a negative decimal setting is clamped to 0, giving
            // "0".
            int decimal = type != null && type.getTypeId() == WSValSetting.TYPE_NUMERIC ? Math.max(0, type.getDecimal()) : -1;
            if (decimal >= 0) {
                cell.setCellStyle(style(decimal == 0 ? "0" : "0." + "0".repeat(decimal)));
            }
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date || value instanceof Calendar || value instanceof LocalDate
                || value instanceof LocalDateTime) {
            // When the column has a type, only a datetime type shows the time, even for a
            // LocalDateTime value. When it has none, only a LocalDateTime shows the time.
            boolean withTime = type != null ? type.getTypeId() == WSValSetting.TYPE_DATETIME
                    : value instanceof LocalDateTime;
            if (value instanceof Date) {
                cell.setCellValue((Date) value);
            } else if (value instanceof Calendar) {
                cell.setCellValue((Calendar) value);
            } else if (value instanceof LocalDate) {
                cell.setCellValue((LocalDate) value);
            } else {
                cell.setCellValue((LocalDateTime) value);
            }
            cell.setCellStyle(style(withTime ? "d.m.yyyy h:mm" : "d.m.yyyy"));
        } else {
            cell.setCellValue(value.toString());
        }
    }

    public Sheet getSheet() {
        return sheet;
    }

    private Cell cell(int rowIndex, int colIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        // The row is reused if it already exists. Creating the cell again at the same column
        // replaces the earlier cell, so a second write to the same position overwrites it.
        return row.createCell(colIndex);
    }

    private CellStyle style(String format) {
        // The key is the format string itself, such as "d.m.yyyy", so each distinct format creates
        // exactly one style in the workbook.
        return styles.computeIfAbsent(format, f -> {
            CellStyle style = workbook.createCellStyle();
            style.setDataFormat(workbook.createDataFormat().getFormat(f));
            return style;
        });
    }
}
