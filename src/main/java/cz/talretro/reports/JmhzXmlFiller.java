/*
 * Turns a built JmhzVykaz into a new DOM document. The root jmhz carries the submission
 * attributes, a zamestnavatel element holds the company ID, name and variable symbol, and each
 * item becomes one pracPom element with its GUID, kind, person code and one attribute per wage
 * column. createStornoXml builds a separate jmhzStorno document that cancels a whole submission by
 * its GUID. Both documents are returned unserialised.
 */
package cz.talretro.reports;

import cz.talretro.service.WSValueObjectBL;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.reports.jmhz.JmhzVykaz;

import java.math.BigDecimal;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Zapise vykaz JMHZ do prosteho XML: koren {@code jmhz} s hlavickou podani a element
 * {@code pracPom} za kazdy pracovni pomer; storno podani je koren {@code jmhzStorno}.
 */
public class JmhzXmlFiller {

    private final WSValueObjectBL<?> bl;

    public JmhzXmlFiller(WSValueObjectBL<?> bl) {
        this.bl = bl;
    }

    public Document createJmhzXml(JmhzVykaz vykaz) {
        Document doc = newDocument();
        Element root = doc.createElement("jmhz");
        doc.appendChild(root);
        root.setAttribute("guid", vykaz.getGuid());
        root.setAttribute("rok", String.valueOf(vykaz.getRok()));
        root.setAttribute("mesic", String.valueOf(vykaz.getMesic()));
        // Keeps only the text after the first dot of the submission type code; with no dot,
        // indexOf gives -1 and the whole code is kept.
        root.setAttribute("typPodani", vykaz.getTypPodaniK().substring(vykaz.getTypPodaniK().indexOf('.') + 1));
        root.setAttribute("datumVyplneni", WSFormatUtil.formatToShortSqlDate(vykaz.getDatumVyplneni()));
        Element zam = doc.createElement("zamestnavatel");
        setIfNotNull(zam, "ic", vykaz.getIc());
        setIfNotNull(zam, "nazev", vykaz.getNazevFirmy());
        setIfNotNull(zam, "vs", vykaz.getVarSym());
        root.appendChild(zam);
        for (JmhzVykaz.Polozka pol : vykaz.getPolozky()) {
            Element el = doc.createElement("pracPom");
            el.setAttribute("guid", pol.getGuid());
            el.setAttribute("druh", pol.getDruh());
            setIfNotNull(el, "osoba", pol.getKodOsoby());
            for (int i = 0; i < JmhzVykaz.Polozka.MZDA.length; i++) {
                // BigDecimal.valueOf with toPlainString writes the sum without exponent notation,
                // so a double of 1.5E7 is written as 15000000.
                el.setAttribute(JmhzVykaz.Polozka.MZDA[i], BigDecimal.valueOf(pol.getMzda()[i]).toPlainString());
            }
            root.appendChild(el);
        }
        return doc;
    }

    /**
     * @return storno celeho podani {@code guid}
     */
    public Document createStornoXml(String guid, String varSym, int mesic, int rok, Calendar datumVyplneni) {
        Document doc = newDocument();
        Element root = doc.createElement("jmhzStorno");
        doc.appendChild(root);
        root.setAttribute("guid", guid);
        root.setAttribute("rok", String.valueOf(rok));
        root.setAttribute("mesic", String.valueOf(mesic));
        root.setAttribute("datumVyplneni", WSFormatUtil.formatToShortSqlDate(datumVyplneni));
        setIfNotNull(root, "vs", varSym);
        return doc;
    }

    /**
     * A missing value, such as an absent IC or person code, produces no attribute at all rather
     * than an empty one.
     */
    private static void setIfNotNull(Element el, String name, String value) {
        if (value != null) {
            el.setAttribute(name, value);
        }
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // The checked configuration exception is rethrown unchecked, so the public methods
            // declare no exceptions.
            throw new IllegalStateException(e);
        }
    }
}
