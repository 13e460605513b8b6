/*
 * Builds a DOM document for a PREZEC report: a prezec root carrying the version, with one osoba
 * element per input row. The per-person element is built by osoba, which REGZEC's filler reuses,
 * so both reports share that element's layout.
 */
package cz.talretro.reports;

import cz.talretro.vo.reports.CsszPrezec;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Zapise hlaseni PREZEC do prosteho XML: koren {@code prezec} s verzi, element {@code osoba} za
 * kazdou osobu s podrizenymi {@code pracPom}.
 */
public class CsszPrezecXmlFiller {

    /**
     * The version string is written as given into the verze attribute.
     */
    public Document createPrezecXml(List<CsszPrezec> data, String version) throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("prezec");
        root.setAttribute("verze", version);
        doc.appendChild(root);
        // Persons appear in the order of the list; an empty list gives a root with no children.
        for (CsszPrezec veta : data) {
            osoba(root, veta.getAkce(), veta.getIdOsoba(), veta.getKodOsoby(), veta.getPracPomy());
        }
        return doc;
    }

    /**
     * Appends the element to root and also returns it, so a caller can add attributes afterwards.
     * For id 7 and pracPomy [3, 5] it gives osoba id="7" with two pracPom children, ids 3 and 5.
     */
    static Element osoba(Element root, String akce, int idOsoba, String kod, List<Integer> pracPomy) {
        Document doc = root.getOwnerDocument();
        Element osoba = doc.createElement("osoba");
        osoba.setAttribute("akce", akce);
        osoba.setAttribute("id", String.valueOf(idOsoba));
        // The kod attribute is left out when there is no code, not written empty.
        if (kod != null) {
            osoba.setAttribute("kod", kod);
        }
        for (Integer id : pracPomy) {
            Element pp = doc.createElement("pracPom");
            pp.setAttribute("id", String.valueOf(id));
            osoba.appendChild(pp);
        }
        root.appendChild(osoba);
        return osoba;
    }
}
