/*
 * Walks an XML stream element by element over a StAX reader, for callers that step through nested
 * elements. The reader's current event is the only state. findTagStart stops on a start tag
 * without consuming it. finishTagStart enters the element, while getNodeValue or finishNode
 * consume it. After the element is consumed, the next findTagStart looks for a sibling and returns
 * null at the parent's end tag.
 */
package cz.talretro.stapler.export;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import cz.talretro.service.WSBusinessException;

/**
 * {@link XMLStreamReaderWrapper} nad StAX ctenarem. DTD a externi entity se nenacitaji.
 */
public class XMLStreamReaderWrapperImpl implements XMLStreamReaderWrapper {

    private final XMLStreamReader reader;

    public XMLStreamReaderWrapperImpl(InputStream in) throws WSBusinessException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // DTDs and external entities are switched off before the reader is created.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // Coalescing delivers adjacent text and CDATA as one event.
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        try {
            this.reader = factory.createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            throw new WSBusinessException(e);
        }
    }

    @Override
    public String findTagStart() throws WSBusinessException {
        try {
            while (true) {
                // Skips text, comments and the initial START_DOCUMENT until a start or end tag, so
                // the first call lands on the root element.
                int event = reader.getEventType();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    // Does not advance, so repeated calls return the same name until the element
                    // is entered or finished.
                    return reader.getLocalName();
                }
                if (event == XMLStreamConstants.END_ELEMENT || event == XMLStreamConstants.END_DOCUMENT) {
                    // An end tag here belongs to the parent, so null means no more siblings; it is
                    // not consumed.
                    return null;
                }
                reader.next();
            }
        } catch (XMLStreamException e) {
            throw new WSBusinessException(e);
        }
    }

    @Override
    public String getTagStartName() {
        return reader.getLocalName();
    }

    @Override
    public String getNamespaceURI() {
        return reader.getNamespaceURI();
    }

    @Override
    public void finishTagStart() throws WSBusinessException {
        try {
            // Moves past the start tag, so the next findTagStart searches among the children.
            reader.next();
        } catch (XMLStreamException e) {
            throw new WSBusinessException(e);
        }
    }

    @Override
    public String getNodeValue() throws WSBusinessException {
        try {
            // Requires a start tag with text-only content, and fails on a child element;
            // afterwards the reader stands on the matching end tag.
            return reader.getElementText();
        } catch (XMLStreamException e) {
            throw new WSBusinessException(e);
        }
    }

    @Override
    public void finishNode() throws WSBusinessException {
        try {
            if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
                // Counts nesting until the matching end tag. For <a><b/></a>: b's start takes the
                // depth to 2, b's end to 1 and a's end to 0.
                int depth = 1;
                while (depth > 0) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        depth++;
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        depth--;
                    }
                }
            }
            // Steps past the end tag, or from an end tag left by getNodeValue, unless the document
            // is already exhausted.
            if (reader.hasNext()) {
                reader.next();
            }
        } catch (XMLStreamException e) {
            throw new WSBusinessException(e);
        }
    }

    @Override
    public void close() throws WSBusinessException {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            throw new WSBusinessException(e);
        }
    }
}
