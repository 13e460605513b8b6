package cz.talretro.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Nacitani vstupniho XML od klientu. Deklarace DTD a externi entity se odmitaji.
 */
public final class WSXMLLoader {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private WSXMLLoader() {
    }

    /**
     * Nacte XML do DOM.
     *
     * @param namespaceAware zda ma parser rozlisovat jmenne prostory
     * @throws WSXMLUncorrectException XML nelze precist
     */
    public static Document getDOM(InputStream in, boolean namespaceAware) throws WSXMLUncorrectException {
        // The parser is configured fresh on each call, so the settings below apply to every
        // document read.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            // Any DOCTYPE makes the parse fail with a SAXException, which ends up as
            // WSXMLUncorrectException. A parser without this feature fails here instead, with
            // ParserConfigurationException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            // Malformed input surfaces here as a SAXException.
            return builder.parse(in);
        } catch (SAXException | IOException e) {
            throw new WSXMLUncorrectException("Chybné XML: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            // A configuration failure is a setup problem, not bad client input, so it is
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nacte XML do objektu tridy s anotacemi JAXB. Prisne: kazda odchylka od mapovani tridy
     * (neznamy element, hodnota nevhodneho typu) je chyba, nikoli tise vynechany udaj.
     *
     * @throws WSXMLUncorrectException XML nelze precist
     * @throws JAXBException XML neodpovida tride
     */
    public static <T> T unmarshalValidated(InputStream in, Class<T> type) throws WSXMLUncorrectException, JAXBException {
        XMLStreamReader reader;
        try {
            XMLInputFactory factory = XMLInputFactory.newFactory();
            // With DTD support off, a DOCTYPE cannot declare entities for the reader to expand.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The body is read lazily, so a parse error after the prolog comes later, from
            // unmarshal, as a JAXBException.
            reader = factory.createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            throw new WSXMLUncorrectException("Chybné XML: " + e.getMessage(), e);
        }
        Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
        // Returning false stops unmarshalling at the first event, turning it into a JAXBException
        // instead of skipping the data.
        unmarshaller.setEventHandler(event -> false);
        // Unmarshalling by declared type does not check the root element name against the class.
        return unmarshaller.unmarshal(reader, type).getValue();
    }
}
