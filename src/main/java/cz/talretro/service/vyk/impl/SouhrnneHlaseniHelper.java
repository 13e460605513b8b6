/*
 * Builds the recapitulative statement XML from rows supplied by the caller, using the wrapped BL
 * only for the reporting state. Rows are written exactly as given, so any summing or rounding must
 * happen before the call, for example through readDataZaokrData.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.vo.vyk.SouhrnneHlaseni;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML souhrnneho hlaseni: koren {@code souhrnneHlaseni} s obdobim a statem, radek {@code radek} za
 * kazdou kombinaci odberatele a kodu plneni.
 */
public class SouhrnneHlaseniHelper extends VykazXmlHelper {

    /** Staty, pro ktere se souhrnne hlaseni vytvari. */
    public static final List<String> STATY_SUPPORTED = Arrays.asList("CZ", "SK");

    private final SouhrnneHlaseniBLImpl bl;

    public SouhrnneHlaseniHelper(SouhrnneHlaseniBLImpl bl) {
        this.bl = bl;
    }

    public Document createSouhrnneHlaseniXml(List<SouhrnneHlaseni> data, Integer rok, Integer ctvrtleti, Integer mesic,
            SouhrnneHlaseniBLImpl hlaseniBL) {
        Document doc = newDocument("souhrnneHlaseni");
        Element root = doc.getDocumentElement();
        // Without a state the attribute is written empty rather than left out.
        root.setAttribute("stat", bl.getStatDph() != null ? bl.getStatDph().getKod() : "");
        root.setAttribute("rok", String.valueOf(rok));
        // A month takes precedence over a quarter, as in setObdobiCtvrtleti; with neither, the
        // root carries only the year.
        if (mesic != null) {
            root.setAttribute("mesic", String.valueOf(mesic));
        } else if (ctvrtleti != null) {
            root.setAttribute("ctvrtleti", String.valueOf(ctvrtleti));
        }
        // One radek per given row, in list order; the amount goes through castka and the count is
        // written as is.
        for (SouhrnneHlaseni radek : data) {
            add(root, "radek", "kodStatu", radek.getKodStatu(), "dic", radek.getDic(), "kodPlneni", radek.getKodPlneni(),
                    "castka", castka(radek.getCastka()), "pocet", radek.getPocet());
        }
        return doc;
    }
}
