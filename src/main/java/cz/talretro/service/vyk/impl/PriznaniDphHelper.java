/*
 * Writes a VAT return as XML from the state of the wrapped PriznaniDphBLImpl. The header
 * attributes come from its parameters; there is one radek element per return row and a souhrn
 * element with the totals. Rows and totals are those last computed by that object's
 * initializeData. That method must run first, or the row map is empty or stale.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.XMLCreator;
import cz.talretro.vo.vyk.PriznaniDphInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML priznani DPH: koren {@code priznaniDph} s hlavickou, radek {@code radek} za kazdy radek
 * priznani a souhrn dane.
 */
public class PriznaniDphHelper extends VykazXmlHelper {

    /** Staty, pro ktere se priznani vytvari. */
    public static final List<String> STATY_SUPPORTED = Arrays.asList("CZ", "SK", "CH");

    private final PriznaniDphBLImpl bl;

    public PriznaniDphHelper(PriznaniDphBLImpl bl) {
        this.bl = bl;
    }

    public Document createPriznaniDphXml(PriznaniDphInfo info) throws WSBusinessException {
        // Fails before anything is built when no state is chosen, using the XML-specific business
        // exception.
        if (bl.getStatLegislativa() == null) {
            throw new XMLCreator.XmlBusinessException(bl.getMessage("priznaniDphChybiStat", "Není zvolen stát přiznání DPH."));
        }
        Document doc = newDocument("priznaniDph");
        Element root = doc.getDocumentElement();
        add(root, "hlavicka", "stat", bl.getStatLegislativaKod(), "rok", info.getRok(), "mesic", info.getMesic(),
                "ctvrtleti", info.getCtvrtleti(), "druh", info.getStavPriznaniDphK(), "kodZdanObd", bl.getKodZdanobd(),
                "koeficient", bl.getKoeficient(), "vyporadaciKoeficient", bl.getVyporadaciKoeficient(),
                "dodatecneOproti", bl.getDodatecneOproti() == null ? null : bl.getDodatecneOproti().getId(),
                "datumZjisteni", bl.getDatumZjisteniZmen() == null ? null : WSFormatUtil.formatToShortSqlDate(bl.getDatumZjisteniZmen()),
                "duvody", bl.getDuvodyProDodatecne(), "splneniPodminek", bl.isSplneniPodminek(),
                "danKUhrade", bl.getDanKUhradeR38() == null ? null : castka(bl.getDanKUhradeR38()));
        // Rows follow the row map's key order, which is string order, so row 10 comes before row
        // 9.
        for (Map.Entry<String, double[]> radek : bl.getRadky().entrySet()) {
            add(root, "radek", "cislo", radek.getKey(), "zaklad", castka(radek.getValue()[0]), "dan", castka(radek.getValue()[1]));
        }
        double vystup = bl.getDanNaVystupu();
        double odpocet = bl.getOdpocet();
        // Own tax is output tax minus deductions, and the deductions already include any
        // settlement and change of deduction; 1200.00 output and 500.00 deduction give 700.00, and
        // a larger deduction gives a negative value.
        add(root, "souhrn", "danNaVystupu", castka(vystup), "odpocet", castka(odpocet), "vlastniDan", castka(vystup - odpocet));
        return doc;
    }
}
