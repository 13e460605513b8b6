package cz.talretro.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import cz.talretro.api.EvidenceType;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.service.WSBusinessException;

/**
 * Transformace XML vstupu a vystupu pomoci XSLT. Vestavene transformace jsou na classpath
 * v {@code /xslt/<format>/<cesta evidence>-in.xslt} (vstup) a {@code -out.xslt} (vystup), napr.
 * {@code /xslt/camt_053/banka-in.xslt}. Uzivatelske transformace (evidence {@code xslt}) nesmi
 * pouzivat rozsireni procesoru: jmenne prostory volani Javy a skriptu, rozsirujici elementy
 * ({@code extension-element-prefixes}); takova transformace se odmitne
 * {@link XsltExtensionDeniedException} a bezi se zapnutym bezpecnym zpracovanim bez pristupu
 * k externim souborum.
 */
public final class XSLTool {

    private static final Logger LOG = LoggerFactory.getLogger(XSLTool.class);

    private static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";

    /** Zacatky jmennych prostoru rozsireni, ktera uzivatelska transformace pouzit nesmi. */
    private static final String[] ZAKAZANE_NS = {
        "java:", "xalan:", "http://xml.apache.org/xalan", "http://xml.apache.org/xslt", "org.apache.xalan",
        "urn:schemas-microsoft-com:xslt", "http://saxon.sf.net/", "http://icl.com/saxon",
    };

    private XSLTool() {
    }

    /**
     * Prevede XML vestavenou transformaci.
     *
     * @param xml vstupni XML (nezavira se)
     * @param isInput true pro transformaci vstupu (importu), false pro vystup
     * @param format jmeno transformace
     * @param evidenceType evidence, jejiz transformace se pouzije
     * @param args parametry transformace
     * @return vysledek transformace
     */
    public static InputStream convert(InputStream xml, boolean isInput, String format, EvidenceType evidenceType,
                                      Map<String, String> args) throws IOException, WSBusinessException {
        String name = "/xslt/" + format + "/" + evidenceType.getPath() + (isInput ? "-in" : "-out") + ".xslt";
        // A format containing "/" or ".." fails with the same error as a missing transformation,
        // so it cannot point outside its /xslt/<format>/ directory.
        URL url = format.contains("/") || format.contains("..") ? null : XSLTool.class.getResource(name);
        if (url == null) {
            throw new WSBusinessException(String.format("Transformace '%s' pro evidenci '%s' neexistuje.", format, evidenceType.getPath()));
        }
        LOG.debug("convert(isInput={}, format={}, evidenceType={}) {}", isInput, format, evidenceType, name);
        try (InputStream xslt = url.openStream()) {
            // The system id lets relative xsl:include and xsl:import resolve against the classpath
            // location of the stylesheet.
            StreamSource source = new StreamSource(xslt, url.toExternalForm());
            TransformerFactory factory = TransformerFactory.newDefaultInstance();
            // An empty list of allowed protocols makes the transformer refuse any external DTD.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            return transform(factory, source, xml, args);
        }
    }

    /**
     * Prevede XML uzivatelskou transformaci.
     *
     * @param xml vstupni XML (nezavira se)
     * @param isInput true pro transformaci vstupu (importu), false pro vystup
     * @param transformace text XSLT
     * @param evidenceType evidence, pro niz se prevadi
     * @param args parametry transformace
     * @throws XsltExtensionDeniedException transformace pouziva nepovolene rozsireni
     */
    public static InputStream convertWithUserXslt(InputStream xml, boolean isInput, String transformace,
                                                  EvidenceType evidenceType, Map<String, String> args) throws IOException, WSBusinessException {
        LOG.debug("convertWithUserXslt(isInput={}, evidenceType={})", isInput, evidenceType);
        // The extension check runs before anything is compiled, so a rejected stylesheet never
        // reaches the transformer factory.
        zkontrolujRozsireni(transformace);
        TransformerFactory factory = TransformerFactory.newDefaultInstance();
        try {
            // If secure processing cannot be switched on, the transformation fails rather than
            // running without it.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (javax.xml.transform.TransformerConfigurationException e) {
            throw new WSBusinessException(e);
        }
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        // With no allowed protocols, xsl:include, xsl:import and similar references to other
        // stylesheets are refused.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        // The stylesheet has no system id, so relative references have no base location.
        return transform(factory, new StreamSource(new StringReader(transformace)), xml, args);
    }

    private static InputStream transform(TransformerFactory factory, Source xslt, InputStream xml, Map<String, String> args)
            throws IOException, WSBusinessException {
        try {
            Transformer transformer = factory.newTransformer(xslt);
            // Null args means the transformation runs without parameters.
            if (args != null) {
                for (Map.Entry<String, String> arg : args.entrySet()) {
                    transformer.setParameter(arg.getKey(), arg.getValue());
                }
            }
            ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
            // The whole result is written to out before anything is returned to the caller.
            transformer.transform(new StreamSource(xml), new StreamResult(out));
            return out.getData();
        } catch (TransformerException e) {
            // getMessageAndLocation adds the line and column when the processor knows them.
            throw new WSBusinessException("Chyba transformace XSLT: " + e.getMessageAndLocation(), e);
        }
    }

    /** Odmitne transformaci, ktera deklaruje zakazany jmenny prostor nebo rozsirujici elementy. */
    private static void zkontrolujRozsireni(String transformace) throws WSBusinessException {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Any DOCTYPE fails the parse and is reported as an invalid transformation, so entity
            // declarations cannot hide content from the check.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // This parse only inspects the text; the transformer factory parses the same string
            // again.
            doc = db.parse(new InputSource(new StringReader(transformace)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new WSBusinessException("Chybná transformace XSLT: " + e.getMessage(), e);
        }
        zkontrolujElement(doc.getDocumentElement());
    }

    private static void zkontrolujElement(Element el) {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            // The value is trimmed so that leading whitespace cannot slip past the prefix match,
            // which is case-sensitive.
            String value = attr.getValue().trim();
            // In a namespace-aware DOM, both xmlns and xmlns:x attributes carry this namespace
            // URI. Declarations are checked on every element, not just the root.
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
                for (String zakazany : ZAKAZANE_NS) {
                    if (value.startsWith(zakazany)) {
                        throw odmitnuti(value);
                    }
                }
            } else if ("extension-element-prefixes".equals(attr.getLocalName()) && !value.isEmpty()
                    && (attr.getNamespaceURI() == null ? XSL_NS.equals(el.getNamespaceURI()) : XSL_NS.equals(attr.getNamespaceURI()))) {
                // This catches extension-element-prefixes without a prefix on an XSLT element, and
                // xsl:extension-element-prefixes on a literal result element. A blank value
                // declares nothing and is allowed.
                throw odmitnuti(value);
            }
        }
        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Only element children are visited; text, comments and processing instructions cannot
            // declare namespaces.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                zkontrolujElement((Element) children.item(i));
            }
        }
    }

    /**
     * The exception is returned, not thrown, so callers write "throw odmitnuti(...)". The %p in
     * the text is filled with the rejected value.
     */
    private static XsltExtensionDeniedException odmitnuti(String rozsireni) {
        LOG.info("Uzivatelska transformace XSLT pouziva nepovolene rozsireni {}", rozsireni);
        return new XsltExtensionDeniedException("xsltNepovoleneRozsireni",
                "Transformace XSLT používá nepovolené rozšíření '%p'.", rozsireni);
    }
}
