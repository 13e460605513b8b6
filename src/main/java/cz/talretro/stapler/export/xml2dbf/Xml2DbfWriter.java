/*
 * Converts exported XML records into a dBASE III file written in one pass: header, field
 * descriptors, fixed-length rows and an end-of-file byte. The fields come from the first record's
 * properties. The widths come from a first pass over all records and set both the descriptors and
 * the row layout, so that pass must finish before anything is written. Later records fill only
 * those fields; any extra properties they carry are ignored.
 */
package cz.talretro.stapler.export.xml2dbf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import cz.talretro.stapler.export.XmlRecords;

/**
 * Prevede exportovane XML na soubor dBASE III: hlavicka, popisy poli podle vlastnosti prvniho
 * zaznamu, zaznamy. Vsechna pole jsou znakova (typ C), siroka podle nejdelsi hodnoty (nejvyse 254
 * bajtu), texty v kodovani windows-1250. Jmena poli jsou jmena vlastnosti zkracena na 10 znaku
 * ASCII; shodna jmena dostanou ciselnou priponu.
 */
public class Xml2DbfWriter {

    /** Kodovani textu souboru. */
    public static final Charset ENCODING = Charset.forName("windows-1250");
    /** Znacka jazykoveho ovladace pro windows-1250. */
    private static final byte LANGUAGE_DRIVER = (byte) 0xC8;
    /**
     * A character field's width must fit in the one-byte length in its descriptor.
     */
    private static final int MAX_DELKA = 254;

    /**
     * @param root korenovy element exportu
     * @param out kam zapsat soubor (nezavira se)
     */
    public void write(Element root, OutputStream out) throws IOException {
        XmlRecords data = new XmlRecords(root);
        // With no records there are no fields; the header then holds only the 32-byte preamble and
        // the terminator.
        List<String> properties = data.records.isEmpty() ? new ArrayList<>() : new ArrayList<>(data.records.get(0).keySet());
        int fieldCount = properties.size();
        int[] lengths = new int[fieldCount];
        // A field that is always null or empty still gets a width of 1.
        Arrays.fill(lengths, 1);
        for (Map<String, String> record : data.records) {
            for (int i = 0; i < fieldCount; i++) {
                String value = record.get(properties.get(i));
                if (value != null) {
                    // The width is the byte length in windows-1250, which is single-byte. Values
                    // "ab" and "abcde" give 5; a 300-byte value gives 254 and is cut when copied.
                    lengths[i] = Math.min(MAX_DELKA, Math.max(lengths[i], value.getBytes(ENCODING).length));
                }
            }
        }
        // A 32-byte preamble, 32 bytes per field descriptor and a terminator byte: three fields
        // give 32 + 96 + 1 = 129.
        int headerLength = 32 + 32 * fieldCount + 1;
        // The first byte of every row is the deletion flag.
        int recordLength = 1;
        for (int length : lengths) {
            recordLength += length;
        }

        ByteBuffer header = ByteBuffer.allocate(headerLength).order(ByteOrder.LITTLE_ENDIAN);
        LocalDate today = LocalDate.now();
        // 0x03 marks a dBASE III file without a memo.
        header.put((byte) 0x03);
        // The date of last update is stored as three bytes, starting with years since 1900.
        header.put((byte) (today.getYear() - 1900));
        header.put((byte) today.getMonthValue());
        header.put((byte) today.getDayOfMonth());
        // The record count sits at offset 4 (4 bytes), followed by the header length and the
        // record length (2 bytes each), all little-endian.
        header.putInt(data.records.size());
        header.putShort((short) headerLength);
        header.putShort((short) recordLength);
        // Bytes 12–28 stay zero from allocate; byte 29 holds the language driver.
        header.position(29);
        header.put(LANGUAGE_DRIVER);
        header.position(32);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < fieldCount; i++) {
            byte[] name = fieldName(properties.get(i), names).getBytes(ENCODING);
            int start = header.position();
            // The name takes at most 10 ASCII bytes, and the zeros left at bytes 10 and above of
            // the descriptor end it.
            header.put(name);
            header.position(start + 11);
            header.put((byte) 'C');
            header.position(start + 16);
            // The length goes at offset 16 and the decimal count at offset 17, which is 0 for
            // character fields.
            header.put((byte) lengths[i]);
            header.put((byte) 0);
            header.position(start + 32);
        }
        // 0x0D ends the field descriptors; the header length written above includes it.
        header.put((byte) 0x0D);
        out.write(header.array());

        byte[] row = new byte[recordLength];
        for (Map<String, String> record : data.records) {
            // A space in byte 0 marks the row as not deleted, and spaces also pad the unused part
            // of each field.
            Arrays.fill(row, (byte) ' ');
            int pos = 1;
            for (int i = 0; i < fieldCount; i++) {
                String value = record.get(properties.get(i));
                if (value != null) {
                    byte[] bytes = value.getBytes(ENCODING);
                    // Values longer than the width are cut to it; a missing value leaves the field
                    // blank.
                    System.arraycopy(bytes, 0, row, pos, Math.min(bytes.length, lengths[i]));
                }
                pos += lengths[i];
            }
            out.write(row);
        }
        // 0x1A marks the end of the file.
        out.write(0x1A);
    }

    /** Jmeno pole: nejvyse 10 znaku ASCII (pismena, cislice, podtrzitko), v souboru jedinecne. */
    private static String fieldName(String property, Set<String> used) {
        StringBuilder sb = new StringBuilder();
        for (char c : property.toCharArray()) {
            // Any character other than an ASCII letter, digit or underscore becomes "_", so "cena
            // s DPH" becomes "cena_s_DPH".
            sb.append(c < 128 && (Character.isLetterOrDigit(c) || c == '_') ? c : '_');
        }
        String base = sb.length() > 10 ? sb.substring(0, 10) : sb.toString();
        String name = base;
        // Names are compared in upper case, so "Kod" and "kod" collide. On a collision a number
        // replaces the tail: "nazev_polo" becomes "nazev_pol1", then "nazev_pol2".
        for (int n = 1; !used.add(name.toUpperCase()); n++) {
            String suffix = Integer.toString(n);
            name = base.substring(0, Math.min(base.length(), 10 - suffix.length())) + suffix;
        }
        return name;
    }
}
