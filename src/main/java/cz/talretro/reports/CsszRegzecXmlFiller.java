/*
 * Builds a DOM document for a REGZEC report: a regzec root with the version code and, when known,
 * the employer's ICO. Under the root goes one osoba element per row, built by the PREZEC filler's
 * osoba, plus that row's date.
 */
package cz.talretro.reports;

import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.reports.CsszRegzec;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Zapise hlaseni REGZEC do prosteho XML: koren {@code regzec} s verzi a ICO zamestnavatele, element {@code osoba} za
 * kazdou osobu s podrizenymi {@code pracPom}.
 */
public class CsszRegzecXmlFiller {

    /**
     * The business layer is used only to reach the company settings for the ICO.
     */
    private final WSValueObjectBL<?> bl;

    public CsszRegzecXmlFiller(WSValueObjectBL<?> bl) {
        this.bl = bl;
    }

    /**
     * Returns the document without throwing checked exceptions.
     */
    public Document createRegzecXml(List<CsszRegzec> data, CsszRegzecVersion version) {
        Document doc;
        try {
            // A parser configuration failure is rethrown unchecked, so callers need no checked
            // handling.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element root = doc.createElement("regzec");
        root.setAttribute("verze", version.getKod());
        // The business layer must be a UctoBLImpl, since the settings are read through its
        // project.
        Nastaveni nastaveni = ((UctoBLImpl<?>) bl).getUctoProject().getNastaveniReadOnly();
        // The ic attribute is omitted when there are no settings or no ICO.
        if (nastaveni != null && nastaveni.getIc() != null) {
            root.setAttribute("ic", nastaveni.getIc());
        }
        doc.appendChild(root);
        for (CsszRegzec veta : data) {
            // The element is already attached to the root when datum is added to it, so the
            // attribute still shows up in the document.
            Element osoba = CsszPrezecXmlFiller.osoba(root, veta.getAkce(), veta.getIdOsoba(), veta.getKodOsoby(), veta.getPracPomy());
            osoba.setAttribute("datum", WSFormatUtil.formatToShortSqlDate(veta.getDatum()));
        }
        return doc;
    }
}
