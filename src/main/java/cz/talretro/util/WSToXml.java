package cz.talretro.util;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Zapis XML do proudu v kodovani UTF-8.
 */
public final class WSToXml {

    private static final XMLOutputFactory OUTPUT_FACTORY = XMLOutputFactory.newDefaultFactory();

    private WSToXml() {
    }

    /**
     * Vytvori zapisovac StAX do proudu v UTF-8. Hlavicku {@code <?xml ...?>} nezapisuje: tu zapise
     * ten, kdo dokument zacina (napr. {@code XMLDataWriter}).
     */
    public static XMLStreamWriter createXMLStreamWriter(OutputStream out) throws XMLStreamException {
        return OUTPUT_FACTORY.createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
    }

    /**
     * Zapise cely dokument DOM vcetne hlavicky do proudu v UTF-8, odsazeny.
     */
    public static void writeXml(Document doc, OutputStream out) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }
}
