/*
 * Writes a tree of objects, values, attributes and lists as an XML document through a StAX writer
 * supplied by the caller. The superclass drives the walk and calls the do* hooks; each hook turns
 * one step into start, end or empty elements. The shared started flag makes the declaration appear
 * exactly once, before the first output, whichever hook or close comes first. Lists with a null
 * name get no wrapper element, so their items sit directly inside the parent element. All text
 * passes through clean before it is written.
 */
package cz.talretro.stapler.export;

import java.io.IOException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Zapisuje strom objektu jako XML: objekt je element, hodnota element s textem (null prazdny
 * element), atribut atribut elementu, pojmenovany seznam element obalujici polozky. Deklaraci
 * XML (UTF-8) zapise pred korenem, {@link #close()} uzavre otevrene elementy a dokument. Znaky,
 * ktere XML 1.0 nedovoluje, se vynechaji.
 */
public class XMLDataWriter extends DataWriter {

    /**
     * Owned by this writer: close ends the document and closes it.
     */
    private final XMLStreamWriter out;
    /**
     * Becomes true once the XML declaration has been written, so later calls to startDocument
     * write nothing.
     */
    private boolean started;

    public XMLDataWriter(XMLStreamWriter out, XmlExportUrlResolver urlResolver, IncludePathMatcherImpl includePathMatcher) {
        super(urlResolver, includePathMatcher);
        this.out = out;
    }

    public XMLDataWriter(XMLStreamWriter out, XmlExportUrlResolver urlResolver) {
        // The null include-path matcher goes straight to the superclass.
        this(out, urlResolver, null);
    }

    @Override
    protected void doStartObject(String name, Level parent) throws IOException {
        try {
            // The declaration must come before the first element; this is a no-op after the first
            // call.
            startDocument();
            out.writeStartElement(name);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void doEndObject(Level level) throws IOException {
        try {
            out.writeEndElement();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void doStartArray(String name, String itemName, Map<String, ?> attributes, Level parent) throws IOException {
        // An unnamed list writes no wrapper, so its items become direct children of the parent
        // element; doEndArray checks the same name so start and end tags stay balanced.
        if (name == null) {
            return;
        }
        try {
            startDocument();
            out.writeStartElement(name);
            writeAttributes(attributes);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void doEndArray(Level level) throws IOException {
        if (level.name == null) {
            return;
        }
        try {
            out.writeEndElement();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void doValue(String name, Object value, Map<String, ?> attributes, Level parent) throws IOException {
        try {
            startDocument();
            String text = format(value);
            // A null or empty formatted value becomes a self-closing element such as <note/>, with
            // its attributes but no text.
            if (text == null || text.isEmpty()) {
                out.writeEmptyElement(name);
                // StAX accepts attributes only on the element just started, so they must be
                // written before any text.
                writeAttributes(attributes);
            } else {
                out.writeStartElement(name);
                writeAttributes(attributes);
                out.writeCharacters(clean(text));
                out.writeEndElement();
            }
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void doAttribute(String name, Object value, Level current) throws IOException {
        try {
            // The attribute is attached to the element most recently started, so this only works
            // before anything is written into that element.
            out.writeAttribute(name, clean(format(value)));
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void comment(String text) throws IOException {
        try {
            startDocument();
            // "--" v komentari XML byt nesmi
            String c = clean(text);
            // One pass is not enough: "---" becomes "- --", which still contains "--"; the second
            // pass gives "- - -".
            while (c.contains("--")) {
                c = c.replace("--", "- -");
            }
            // A comment may not end in "-", because that would run into the closing "-->", so a
            // space is appended.
            out.writeComment(c.endsWith("-") ? c + " " : c);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // An empty output still gets a declaration; writeEndDocument closes every element
            // still open.
            startDocument();
            out.writeEndDocument();
            out.flush();
            // By the StAX contract this releases the writer but does not close the underlying
            // stream.
            out.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private void startDocument() throws XMLStreamException {
        if (!started) {
            started = true;
            out.writeStartDocument("UTF-8", "1.0");
        }
    }

    private void writeAttributes(Map<String, ?> attributes) throws XMLStreamException {
        if (attributes != null) {
            for (Map.Entry<String, ?> attr : attributes.entrySet()) {
                if (attr.getValue() != null) {
                    // Entries with null values are skipped, so no empty attribute is written for
                    // them.
                    out.writeAttribute(attr.getKey(), clean(format(attr.getValue())));
                }
            }
        }
    }

    /** Vynecha znaky, ktere XML 1.0 nedovoluje (ridici znaky krome tabulatoru a konce radku). */
    static String clean(String text) {
        // The builder is created only at the first dropped character; text with no bad characters
        // is returned unchanged, without copying.
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Keeps tab, LF, CR and the ranges 0x20–0xD7FF and 0xE000–0xFFFD; surrogate halves are
            // kept one by one. Characters such as U+0001 or U+FFFE are dropped.
            boolean ok = c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF)
                    || Character.isSurrogate(c) || (c >= 0xE000 && c <= 0xFFFD);
            if (!ok && sb == null) {
                sb = new StringBuilder(text.length());
                // Copies the valid prefix before the first bad character; the bad character itself
                // is not appended.
                sb.append(text, 0, i);
            } else if (ok && sb != null) {
                sb.append(c);
            }
        }
        return sb != null ? sb.toString() : text;
    }
}
