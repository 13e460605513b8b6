package cz.talretro.stapler.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Zapisuje strom objektu jako CSV: kazdy objekt pod korenem dokumentu (zaznam evidence) je jeden
 * radek, jeho hodnoty jsou sloupce. Hodnoty vnorenych objektu (cele zapsane odkazy) jsou sloupce
 * {@code objekt.vlastnost}; obsah seznamu uvnitr zaznamu (relace) se nezapisuje. V rezimu atributu
 * jsou atributy hodnot sloupce {@code vlastnost@atribut} a atributy zaznamu sloupce
 * {@code @atribut}. Prvni radek je zahlavi se jmeny vsech sloupcu v poradi, v jakem se objevily.
 * Pole s oddelovacem, uvozovkou nebo koncem radku se uzavre do uvozovek (uvozovky se zdvoji),
 * radky konci CRLF. Radky se drzi v pameti a zapisou se v zadanem kodovani pri {@link #close()}.
 */
public class CsvDataWriter extends DataWriter {

    private final OutputStream out;
    private final Charset encoding;
    private final char delimiter;
    private final boolean attributeMode;

    /**
     * Insertion order is the header order, i.e. the first appearance of each column across all
     * rows. A later row can add a column, so nothing is written until close().
     */
    private final Set<String> columns = new LinkedHashSet<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    /** Radek rozepsaneho zaznamu, null mimo zaznam. */
    private Map<String, String> row;
    /** Hloubka objektu zaznamu (pocet urovni vcetne nej). */
    private int rowDepth;
    /** Predpony jmen sloupcu vnorenych objektu; null uvnitr seznamu v zaznamu. */
    private final List<String> prefixes = new ArrayList<>();
    /** Pocet otevrenych objektu (bez seznamu). */
    private int openObjects;

    /**
     * @param encoding jmeno kodovani vystupu, napr. {@code UTF-8} nebo {@code windows-1250}
     * @param delimiter oddelovac poli
     * @param attributeMode zda zapisovat i atributy hodnot
     */
    public CsvDataWriter(OutputStream out, XmlExportUrlResolver urlResolver, IncludePathMatcherImpl includePathMatcher,
                         String encoding, char delimiter, boolean attributeMode) {
        super(urlResolver, includePathMatcher);
        this.out = out;
        // Null means UTF-8. An unknown or malformed charset name throws here, before any output.
        this.encoding = Charset.forName(encoding != null ? encoding : "UTF-8");
        this.delimiter = delimiter;
        this.attributeMode = attributeMode;
    }

    @Override
    protected void doStartObject(String name, Level parent) throws IOException {
        // DataWriter calls this before pushing the new level, so +1 is the depth this object will
        // have.
        int depth = getDepth() + 1;
        if (row == null) {
            // True only when the document root alone is open, so every object under the root
            // starts a row, whether written directly or as an item of a list. The root itself
            // never becomes a row, and values written straight into it are ignored.
            if (openObjects == 1) {
                row = new LinkedHashMap<>();
                rowDepth = depth;
                prefixes.clear();
                // The empty prefix makes values of the record itself columns named by the property
                // alone.
                prefixes.add("");
            }
        } else {
            String prefix = currentPrefix();
            // For example, object firma inside the record gets prefix "firma.", and its value kod
            // becomes column firma.kod. Null marks the content of a list, which is skipped all the
            // way down.
            prefixes.add(prefix == null || (parent != null && parent.array) ? null : prefix + name + ".");
        }
        openObjects++;
    }

    @Override
    protected void doEndObject(Level level) throws IOException {
        openObjects--;
        if (row == null) {
            return;
        }
        // endObject pops the level before calling this, so +1 is the depth the closing object had.
        // If it equals rowDepth, the record is complete.
        if (getDepth() + 1 == rowDepth) {
            rows.add(row);
            row = null;
            prefixes.clear();
        } else {
            prefixes.remove(prefixes.size() - 1);
        }
    }

    @Override
    protected void doStartArray(String name, String itemName, Map<String, ?> attributes, Level parent) throws IOException {
        if (row != null) {
            // Pushes null so the pop in doEndArray stays paired and everything inside the list is
            // skipped.
            prefixes.add(null);
        }
    }

    @Override
    protected void doEndArray(Level level) throws IOException {
        if (row != null) {
            prefixes.remove(prefixes.size() - 1);
        }
    }

    @Override
    protected void doValue(String name, Object value, Map<String, ?> attributes, Level parent) throws IOException {
        String prefix = currentPrefix();
        if (row == null || prefix == null) {
            return;
        }
        // A column written twice in one record keeps the last value.
        put(prefix + name, format(value));
        if (attributeMode && attributes != null) {
            for (Map.Entry<String, ?> attr : attributes.entrySet()) {
                put(prefix + name + "@" + attr.getKey(), format(attr.getValue()));
            }
        }
    }

    @Override
    protected void doAttribute(String name, Object value, Level current) throws IOException {
        String prefix = currentPrefix();
        if (attributeMode && row != null && prefix != null) {
            // At record level this gives column @name; in a nested object it gives firma.@name.
            put(prefix + "@" + name, format(value));
        }
    }

    @Override
    public void close() throws IOException {
        Writer w = new OutputStreamWriter(out, encoding);
        writeLine(w, columns);
        for (Map<String, String> r : rows) {
            List<String> fields = new ArrayList<>(columns.size());
            for (String column : columns) {
                // A column the record never wrote yields null, which is written as an empty field.
                fields.add(r.get(column));
            }
            writeLine(w, fields);
        }
        w.flush();
        // Closing the OutputStreamWriter also closes the stream passed to the constructor.
        w.close();
    }

    private void put(String column, String value) {
        columns.add(column);
        row.put(column, value);
    }

    private String currentPrefix() {
        return prefixes.isEmpty() ? null : prefixes.get(prefixes.size() - 1);
    }

    private void writeLine(Writer w, Iterable<String> fields) throws IOException {
        boolean first = true;
        for (String field : fields) {
            if (!first) {
                w.write(delimiter);
            }
            first = false;
            // Null and an empty string both produce an empty field and cannot be told apart.
            if (field != null) {
                w.write(quote(field));
            }
        }
        w.write("\r\n");
    }

    private String quote(String field) {
        if (field.indexOf(delimiter) < 0 && field.indexOf('"') < 0 && field.indexOf('\n') < 0 && field.indexOf('\r') < 0) {
            return field;
        }
        // With delimiter ';' the field a;b"c becomes "a;b""c".
        return '"' + field.replace("\"", "\"\"") + '"';
    }
}
