/*
 * Writes the event sequence of DataWriter straight to the Writer as JSON text. All top-level
 * members go into one enclosing object: the first member opens it and close() closes it. Commas
 * are placed from Level.count, which DataWriter increments after each call, and from rootCount at
 * the top level. Attribute members that DataWriter does not count are counted here, so the member
 * after them still gets its comma. writeValue chooses between a JSON literal and a quoted string,
 * and writeString escapes the text.
 */
package cz.talretro.stapler.export;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

/**
 * Zapisuje strom objektu jako JSON. Dokument je objekt, do ktereho se zapisuji clenove nejvyssi
 * urovne (napr. {@code {"talretro":{...}}}). Objekt je JSON objekt, seznam pole pod jmenem seznamu
 * (bez jmena pod jmenem polozek), hodnota dvojice jmeno-hodnota (v poli jen hodnota). Cisla a
 * logicke hodnoty se pisi jako cisla a {@code true}/{@code false}, null jako {@code null}, ostatni
 * jako retezce. Atribut objektu je clen {@code "@jmeno"}, atribut hodnoty nebo seznamu clen
 * {@code "jmeno@atribut"} vedle nej.
 */
public class JSONDataWriter extends DataWriter {

    private final Writer out;
    /**
     * Whether the opening brace of the enclosing object has been written.
     */
    private boolean started;
    /**
     * Number of members written at the top level, where there is no Level to count them.
     */
    private int rootCount;

    public JSONDataWriter(Writer out, XmlExportUrlResolver urlResolver, IncludePathMatcherImpl includePathMatcher) {
        super(urlResolver, includePathMatcher);
        this.out = out;
    }

    public JSONDataWriter(Writer out, XmlExportUrlResolver urlResolver) {
        this(out, urlResolver, null);
    }

    @Override
    protected void doStartObject(String name, Level parent) throws IOException {
        member(name, parent);
        out.write('{');
    }

    @Override
    protected void doEndObject(Level level) throws IOException {
        out.write('}');
    }

    @Override
    protected void doStartArray(String name, String itemName, Map<String, ?> attributes, Level parent) throws IOException {
        // An unnamed list takes the item name as its key, so startArray(null, "result") writes
        // "result":[.
        String key = name != null ? name : itemName;
        // List attributes become sibling members only outside an array, because array elements
        // have no keys. Each one is counted so the list key that follows gets a comma, and null
        // values are skipped.
        if (attributes != null && (parent == null || !parent.array)) {
            for (Map.Entry<String, ?> attr : attributes.entrySet()) {
                if (attr.getValue() != null) {
                    member(key + "@" + attr.getKey(), parent);
                    writeValue(attr.getValue());
                    count(parent);
                }
            }
        }
        member(key, parent);
        out.write('[');
    }

    @Override
    protected void doEndArray(Level level) throws IOException {
        out.write(']');
    }

    @Override
    protected void doValue(String name, Object value, Map<String, ?> attributes, Level parent) throws IOException {
        member(name, parent);
        writeValue(value);
        // Value attributes come right after the value, each with its own comma. They are not
        // counted because DataWriter counts the value itself, which already gives the next member
        // its comma.
        if (attributes != null && (parent == null || !parent.array)) {
            for (Map.Entry<String, ?> attr : attributes.entrySet()) {
                if (attr.getValue() != null) {
                    out.write(',');
                    writeString(name + "@" + attr.getKey());
                    out.write(':');
                    writeValue(attr.getValue());
                }
            }
        }
    }

    @Override
    protected void doAttribute(String name, Object value, Level current) throws IOException {
        // Object attributes land inside the object just opened, for example {"@id":5. They are
        // counted here because DataWriter does not count attributes.
        member("@" + name, current);
        writeValue(value);
        count(current);
    }

    @Override
    public void close() throws IOException {
        // A document with no members still comes out as {}.
        if (!started) {
            out.write('{');
        }
        out.write('}');
        out.flush();
        out.close();
    }

    /** Carka pred dalsim clenem a jmeno clenu (v poli jen carka). */
    private void member(String name, Level parent) throws IOException {
        if (!started) {
            started = true;
            out.write('{');
        }
        // For example, the second value in an object sees count 1 and gets a comma before its key.
        int count = parent != null ? parent.count : rootCount;
        if (count > 0) {
            out.write(',');
        }
        // Top-level members are counted here, because no Level exists to count them.
        if (parent == null) {
            rootCount++;
        }
        // Inside an array only the comma is written, with no key.
        if (parent == null || !parent.array) {
            writeString(name);
            out.write(':');
        }
    }

    private void count(Level level) {
        if (level != null) {
            level.count++;
        }
    }

    private void writeValue(Object value) throws IOException {
        if (value == null) {
            out.write("null");
        } else if (value instanceof Boolean) {
            out.write(value.toString());
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
                || value instanceof BigInteger || value instanceof BigDecimal) {
            // format writes the number in plain notation without an exponent, so BigDecimal 1E+3
            // becomes 1000.
            out.write(format(value));
        } else if ((value instanceof Double || value instanceof Float)
                && !Double.isNaN(((Number) value).doubleValue()) && !Double.isInfinite(((Number) value).doubleValue())) {
            out.write(format(value));
        } else {
            // NaN and infinities are not valid JSON numbers, so they end up here as quoted
            // strings, as do dates and all other types.
            writeString(format(value));
        }
    }

    private void writeString(String s) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    out.write("\\\"");
                    break;
                case '\\':
                    out.write("\\\\");
                    break;
                case '\n':
                    out.write("\\n");
                    break;
                case '\r':
                    out.write("\\r");
                    break;
                case '\t':
                    out.write("\\t");
                    break;
                case '\b':
                    out.write("\\b");
                    break;
                case '\f':
                    out.write("\\f");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.write(String.format("\\u%04x", (int) c));
                    } else {
                        out.write(c);
                    }
            }
        }
        out.write('"');
    }
}
