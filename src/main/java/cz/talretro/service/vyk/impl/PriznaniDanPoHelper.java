package cz.talretro.service.vyk.impl;

import cz.talretro.service.WSBusinessException;
import cz.talretro.service.uses.impl.SestavaBLImpl;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.uses.Sestava;
import cz.talretro.vo.vyk.PriznaniPoInfo;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Priznani k dani z prijmu pravnickych osob: k priznani se pripoji spoctena rozvaha a vysledovka
 * v pozadovanem rozsahu (P plny, Z zkraceny) s hodnotami radku za jejich obdobi a vytvori se XML s
 * korenem {@code priznaniDanPo}.
 */
public class PriznaniDanPoHelper extends VykazXmlHelper {

    private final SestavaBLImpl sestavaBL;

    public PriznaniDanPoHelper(SestavaBLImpl sestavaBL) {
        this.sestavaBL = sestavaBL;
    }

    /**
     * Najde naposledy spoctenou rozvahu a vysledovku v rozsahu priznani (typ sestavy obsahuje
     * {@code rozvaha} / {@code vysledovka}, typ vypoctu konci {@code plny} / {@code zkraceny}).
     */
    public void fillInfo(PriznaniPoInfo info, SestavaBLImpl bl) throws WSBusinessException {
        info.setRozvaha(najdi(bl, "rozvaha", info.getRozsahRozvaha()));
        info.setVysledovka(najdi(bl, "vysledovka", info.getRozsahVysledovka()));
    }

    /**
     * Among all computed reports, picks the newest one whose type contains typ and whose
     * calculation type ends with the scope word. Both checks ignore case. On equal computation
     * dates the first one read is kept.
     */
    private static Sestava najdi(SestavaBLImpl bl, String typ, String rozsah) throws WSBusinessException {
        // Any scope other than "P", including null, selects the abbreviated calculation.
        String vypocet = "P".equals(rozsah) ? "plny" : "zkraceny";
        Sestava nalezena = null;
        for (Sestava s : bl.readAll()) {
            if (s.getDatVypocet() != null && s.getTypSesK() != null && s.getTypSesK().toLowerCase().contains(typ)
                    && s.getTypVypSestavyK() != null && s.getTypVypSestavyK().toLowerCase().endsWith(vypocet)
                    && (nalezena == null || s.getDatVypocet().after(nalezena.getDatVypocet()))) {
                nalezena = s;
            }
        }
        // A missing report is an error. fillInfo therefore fails on the balance sheet before the
        // income statement is looked up.
        if (nalezena == null) {
            throw new WSBusinessException(bl.getMessage("priznaniPoChybiSestava", "Není spočtena sestava %p v rozsahu %p.",
                    new Object[] {typ, rozsah}));
        }
        return nalezena;
    }

    public Document createPriznaniDanPoXml(PriznaniPoInfo info) throws WSBusinessException {
        Document doc = newDocument("priznaniDanPo");
        Element root = doc.getDocumentElement();
        root.setAttribute("druh", info.getDruh());
        root.setAttribute("typUcetniJednotky", info.getTypUcetniJednotkyK());
        sestava(root, "rozvaha", info.getRozsahRozvaha(), info.getRozvaha());
        sestava(root, "vysledovka", info.getRozsahVysledovka(), info.getVysledovka());
        return doc;
    }

    /**
     * s must be set, normally by fillInfo; its code and date are read without a null check.
     */
    private void sestava(Element root, String name, String rozsah, Sestava s) throws WSBusinessException {
        Element el = add(root, name, "rozsah", rozsah, "kod", s.getKod(), "nazev", sestavaBL.createDisplayName(s),
                "vypocteno", WSFormatUtil.formatToShortSqlDate(s.getDatVypocet()));
        // Index 0 of each row value is the current period and index 1 the previous one. Rows
        // follow the order of the map returned by spocti.
        for (Map.Entry<String, double[]> radek : sestavaBL.spocti(s).entrySet()) {
            add(el, "radek", "kod", radek.getKey(), "bezne", castka(radek.getValue()[0]), "minule",
                    castka(radek.getValue()[1]));
        }
    }
}
