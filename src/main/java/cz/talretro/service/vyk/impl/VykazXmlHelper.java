package cz.talretro.service.vyk.impl;

import cz.talretro.util.WSToXml;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Spolecny zaklad XML vystupu vykazu: prosty dokument z elementu s atributy.
 */
public abstract class VykazXmlHelper {

    /**
     * @return novy dokument s korenovym elementem
     */
    protected static Document newDocument(String root) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The root element is appended here, so getDocumentElement of the result is never
            // null.
            doc.appendChild(doc.createElement(root));
            return doc;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prida elementu podrizeny element s atributy (dvojice jmeno, hodnota); atribut s hodnotou null
     * vynecha.
     */
    protected static Element add(Element parent, String name, Object... atributy) {
        Element el = parent.getOwnerDocument().createElement(name);
        // i + 1 < length skips a trailing name that has no value. For example, ("a", 1, "b") gives
        // only a="1".
        for (int i = 0; i + 1 < atributy.length; i += 2) {
            if (atributy[i + 1] != null) {
                // Names must be Strings; any other type fails this cast.
                el.setAttribute((String) atributy[i], String.valueOf(atributy[i + 1]));
            }
        }
        parent.appendChild(el);
        return el;
    }

    /** @return castka s dvema desetinnymi misty a teckou */
    protected static String castka(double value) {
        // valueOf uses the double's shortest decimal text, so 2.675 becomes 2.68 and -1.005
        // becomes -1.01. toPlainString never uses exponent notation.
        return java.math.BigDecimal.valueOf(value).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    public void writeXml(Document doc, OutputStream out) throws TransformerException {
        WSToXml.writeXml(doc, out);
    }
}
