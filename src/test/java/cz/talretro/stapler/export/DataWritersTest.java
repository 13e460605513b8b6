/*
 * Feeds one fixed sequence of writer calls through the XML, JSON and CSV DataWriter
 * implementations and compares the exact output. The exported XML is then converted to XLSX and
 * DBF and read back. The file also checks include-path matching, and checks that a user XSLT
 * calling a Java extension is refused. writeTree is the shared input: a root with a version
 * attribute and an array of two invoices. The first invoice has special characters, a decimal, a
 * boolean, a value with a ref attribute and a nested items array with an attribute. The second has
 * a null value.
 */
package cz.talretro.stapler.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import cz.talretro.api.EvidenceType;
import cz.talretro.stapler.export.xml2dbf.Xml2DbfWriter;
import cz.talretro.stapler.export.xml2xls.Xml2XlsWriter;
import cz.talretro.xml.XSLTool;
import cz.talretro.xml.XsltExtensionDeniedException;

class DataWritersTest {

    /** Two invoices, the first with an escaped text, a reference with attributes and a relation. */
    private static void writeTree(DataWriter w) throws Exception {
        w.startObject("talretro");
        w.writeAttribute("version", "1.0");
        // With a null array name the XML output has no wrapper element, so the invoices sit
        // directly under talretro. JSON uses the item name as the array's key.
        w.startArray(null, "faktura-vydana");
        w.startObject("faktura-vydana");
        w.value("kod", "F1");
        w.value("popis", "Tom & \"Jerry\"; <a>\nŽluť");
        w.value("sumCelkem", new BigDecimal("1210.50"));
        w.value("zaplaceno", true);
        // The attribute map becomes an XML attribute, a JSON sibling key "firma@ref", and a CSV
        // column of the same name.
        w.value("firma", "code:ABC", Collections.singletonMap("ref", "/c/x/adresar/1"));
        // The JSON output writes this attribute key before the array itself. The CSV output leaves
        // the nested items out entirely.
        w.startArray("polozkyFaktury", null, Collections.singletonMap("insertable", false));
        w.startObject("faktura-vydana-polozka");
        w.value("nazev", "P1");
        w.endObject();
        w.endArray();
        w.endObject();
        w.startObject("faktura-vydana");
        w.value("kod", "F2");
        // A null value becomes an empty element in XML, null in JSON and an empty field in CSV.
        w.value("popis", null);
        w.endObject();
        w.endArray();
        w.endObject();
        // Every start call is matched by an end call in reverse order before close.
        w.close();
    }

    @Test
    void xml() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTree(new XMLDataWriter(XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(out, "UTF-8"), null));
        // The output has no indentation. Only "&", "<" and ">" are escaped in text; the quotes and
        // the newline stay as they are.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><talretro version=\"1.0\"><faktura-vydana><kod>F1</kod>"
                + "<popis>Tom &amp; \"Jerry\"; &lt;a&gt;\nŽluť</popis><sumCelkem>1210.50</sumCelkem><zaplaceno>true</zaplaceno>"
                + "<firma ref=\"/c/x/adresar/1\">code:ABC</firma><polozkyFaktury insertable=\"false\"><faktura-vydana-polozka>"
                + "<nazev>P1</nazev></faktura-vydana-polozka></polozkyFaktury></faktura-vydana><faktura-vydana><kod>F2</kod>"
                + "<popis/></faktura-vydana></talretro>", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void json() throws Exception {
        StringWriter sw = new StringWriter();
        writeTree(new JSONDataWriter(sw, null));
        // The root attribute becomes "@version". Quotes and the newline are backslash-escaped, and
        // the decimal stays an unquoted number with its scale kept, as 1210.50.
        assertEquals("{\"talretro\":{\"@version\":\"1.0\",\"faktura-vydana\":[{\"kod\":\"F1\","
                + "\"popis\":\"Tom & \\\"Jerry\\\"; <a>\\nŽluť\",\"sumCelkem\":1210.50,\"zaplaceno\":true,"
                + "\"firma\":\"code:ABC\",\"firma@ref\":\"/c/x/adresar/1\",\"polozkyFaktury@insertable\":false,"
                + "\"polozkyFaktury\":[{\"nazev\":\"P1\"}]},{\"kod\":\"F2\",\"popis\":null}]}}", sw.toString());
    }

    @Test
    void csvQuotesAndEncoding() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTree(new CsvDataWriter(out, null, null, "windows-1250", ';', true));
        // The header comes from the first record's columns and lines end in CRLF. The field with
        // quotes, a separator and a newline is quoted with its quotes doubled. F2 fills its
        // missing columns with empty fields, and the bytes decode as windows-1250.
        assertEquals("kod;popis;sumCelkem;zaplaceno;firma;firma@ref\r\n"
                + "F1;\"Tom & \"\"Jerry\"\"; <a>\nŽluť\";1210.50;true;code:ABC;/c/x/adresar/1\r\n"
                + "F2;;;;;\r\n", new String(out.toByteArray(), Charset.forName("windows-1250")));
    }

    @Test
    void includePathsFollowTheDocument() throws Exception {
        // The single include path starts below the root object. Each isIncluded call is judged
        // against the writer's current position in the document.
        DataWriter w = new JSONDataWriter(new StringWriter(), null,
                new IncludePathMatcherImpl(List.of("/faktura-vydana/polozkyFaktury/cenik")));
        w.startObject("talretro");
        w.startArray(null, "faktura-vydana");
        w.startObject("faktura-vydana");
        // "polozkyFaktury" lies on the include path and "firma" does not.
        assertEquals(List.of(true, false), List.of(w.isIncluded("polozkyFaktury"), w.isIncluded("firma")));
        w.startArray("polozkyFaktury", null);
        w.startObject("faktura-vydana-polozka");
        // Inside the items, only the last path step "cenik" is included.
        assertEquals(List.of(true, false), List.of(w.isIncluded("cenik"), w.isIncluded("sklad")));
    }

    /**
     * Parses writeTree's XML output into DOM and returns its root element, talretro, as input for
     * the XLSX and DBF converters.
     */
    private static Element exportXml() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTree(new XMLDataWriter(XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(out, "UTF-8"), null));
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
    }

    @Test
    void xlsxReadableByPoi() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Xml2XlsWriter(true).write(exportXml(), out);
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()))) {
            Sheet sheet = wb.getSheetAt(0);
            // The sheet is named after the record element. Row 0 holds column names and each
            // invoice takes one row below it.
            assertEquals("faktura-vydana", sheet.getSheetName());
            assertEquals("sumCelkem", sheet.getRow(0).getCell(2).getStringCellValue());
            // The decimal is stored as a numeric cell, not as text.
            assertEquals(1210.5, sheet.getRow(1).getCell(2).getNumericCellValue());
            assertEquals("F2", sheet.getRow(2).getCell(0).getStringCellValue());
        }
    }

    @Test
    void dbfHeaderAndRecords() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Xml2DbfWriter().write(exportXml(), out);
        ByteBuffer b = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The header length is a 32-byte file header, 32 bytes per field descriptor and one
        // terminator byte. A length of 193 gives (193 - 33) / 32 = 5 fields.
        int fields = (b.getShort(8) - 33) / 32;
        // Byte 0 is the version byte and the int at offset 4 is the record count, 2 invoices.
        assertEquals(List.of(0x03, 2, 5), List.of((int) b.get(0), b.getInt(4), fields));
        // The third field descriptor starts after the 32-byte file header and two 32-byte
        // descriptors, with its name in the first bytes.
        assertEquals("SUMCELKEM", new String(out.toByteArray(), 32 + 64, 9, StandardCharsets.US_ASCII).toUpperCase());
        int recordLength = b.getShort(10);
        // The second record starts one record length past the end of the header.
        String second = new String(out.toByteArray(), b.getShort(8) + recordLength, recordLength, Xml2DbfWriter.ENCODING);
        // The first byte of a record is the deletion flag, a space when the record is not deleted,
        // followed by the kod value.
        assertEquals(" F2", second.substring(0, 3));
        // The file must end with the 0x1A end-of-file marker.
        assertEquals(0x1A, out.toByteArray()[out.size() - 1]);
    }

    @Test
    void userXsltWithJavaExtensionIsDenied() {
        // The stylesheet binds a namespace to Xalan's Java extension for java.lang.Runtime.
        // Converting with it must throw XsltExtensionDeniedException instead of running the call.
        String xslt = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:rt=\"http://xml.apache.org/xalan/java/java.lang.Runtime\"><xsl:template match=\"/\">"
                + "<xsl:value-of select=\"rt:exec(rt:getRuntime(), 'id')\"/></xsl:template></xsl:stylesheet>";
        assertThrows(XsltExtensionDeniedException.class, () -> XSLTool.convertWithUserXslt(
                new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8)), false, xslt, EvidenceType.BANKA, null));
    }
}
