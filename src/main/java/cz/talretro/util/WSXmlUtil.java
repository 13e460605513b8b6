package cz.talretro.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Prevody XML dokumentu.
 */
public final class WSXmlUtil {

    private WSXmlUtil() {
    }

    /**
     * @return dokument jako text s hlavickou {@code <?xml ... encoding="UTF-8"?>}
     */
    public static String writeXmlDocumentToString(Document doc) throws TransformerException {
        // The default transformer copies the DOM unchanged.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Output goes to a StringWriter, so this only sets the declared encoding. The caller must
        // encode the string as UTF-8 to match.
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /**
     * @return true, kdyz data jsou spravne utvorene XML (bez deklarace DTD)
     */
    public static boolean isXml(byte[] data) {
        // Null or empty data is rejected without starting a parser.
        if (data == null || data.length == 0) {
            return false;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes an unbound prefix a parse error.
            factory.setNamespaceAware(true);
            // A DOCTYPE makes the data count as not XML.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // DefaultHandler throws only on fatal errors, so recoverable errors still give true.
            factory.newSAXParser().parse(new ByteArrayInputStream(data), new DefaultHandler());
            return true;
        } catch (SAXException | IOException e) {
            return false;
        } catch (ParserConfigurationException e) {
            // Failing to configure the parser is a setup problem, not an answer about the data.
            throw new IllegalStateException(e);
        }
    }
}
