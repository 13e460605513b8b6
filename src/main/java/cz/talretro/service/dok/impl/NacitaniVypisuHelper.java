/*
 * Reads a bank statement file in camt.053 XML and turns each entry into an internal bank document
 * on the account given by bsp, skipping entries that are already stored. nactiAZpracuj parses the
 * file once, walks each Stmt element and its Ntry elements, and gives every statement and item a
 * numeric result code. zpracujPohyb looks for a matching stored document and otherwise fills and
 * saves a new one through the business object. first and text find descendants by local name in
 * any namespace. The two description methods turn the result codes into localized texts.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.eban.PolozkaVypisu;
import cz.talretro.vo.eban.Vypis;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Nacteni souboru bankovniho vypisu ve formatu ISO 20022 camt.053 ({@code camt_053}) a vytvoreni
 * bankovnich dokladu z jeho pohybu.
 * <p>
 * Vysledek vypisu: 0 zpracovan, 20 vypis bez pohybu, 30 vypis jineho uctu, 99 vypis nelze precist,
 * -1 nektera polozka se nezpracovala. Vysledek polozky: 0 vytvoren doklad, 10 doklad uz existuje,
 * 30 doklad nelze ulozit.
 */
public final class NacitaniVypisuHelper {

    private static final Logger LOG = LoggerFactory.getLogger(NacitaniVypisuHelper.class);

    public static final String FORMAT_CAMT_053 = "camt_053";

    private NacitaniVypisuHelper() {
    }

    /**
     * Nacte vypisy ze souboru a z pohybu vytvori doklady na uctu.
     */
    public static List<Vypis> nactiAZpracuj(DoklIntBLImpl bl, Bsp bsp, File soubor) throws WSBusinessException {
        // Only camt_053 and camt_053_06 are accepted; a bsp without a format gives null and fails
        // with the same message.
        String format = bsp.getElBanFormatVypis() == null ? null : bsp.getElBanFormatVypis().getFormatVypis();
        if (!FORMAT_CAMT_053.equals(format) && !"camt_053_06".equals(format)) {
            throw new WSBusinessException(bl.getMessage("nepodporovanyFormatVypisu",
                    "Formát výpisu %p není podporován.", format));
        }
        List<Vypis> vypisy = new ArrayList<>();
        NodeList stmts;
        try (InputStream in = new FileInputStream(soubor)) {
            // Stmt elements are matched by local name in any namespace, so the namespace of the
            // file does not matter.
            stmts = WSXMLLoader.getDOM(in, true).getElementsByTagNameNS("*", "Stmt");
        } catch (Exception e) {
            // A read or parse failure does not throw: it yields a single statement named after the
            // file, with result 99 and the exception.
            Vypis vypis = new Vypis(null, soubor.getName());
            vypis.setVysledek(99);
            vypis.setVyjimka(e);
            vypisy.add(vypis);
            return vypisy;
        }
        for (int i = 0; i < stmts.getLength(); i++) {
            Element stmt = (Element) stmts.item(i);
            Element acct = first(stmt, "Acct");
            String iban = text(acct, "IBAN");
            // The account falls back to the plain Id when there is no IBAN; the statement number
            // is the first Id element anywhere below Stmt in document order.
            Vypis vypis = new Vypis(iban != null ? iban : text(acct, "Id"), text(stmt, "Id"));
            vypisy.add(vypis);
            // Result 30 skips the entries of another account. The check ignores case and removes
            // spaces from the stored IBAN, and it is skipped when either IBAN is missing.
            if (iban != null && bsp.getIban() != null && !iban.equalsIgnoreCase(bsp.getIban().replace(" ", ""))) {
                vypis.setVysledek(30);
                continue;
            }
            NodeList ntrys = stmt.getElementsByTagNameNS("*", "Ntry");
            // Result 20 is set only when there are no entries; a statement with entries keeps its
            // initial result unless an item fails.
            if (ntrys.getLength() == 0) {
                vypis.setVysledek(20);
            }
            for (int j = 0; j < ntrys.getLength(); j++) {
                Element ntry = (Element) ntrys.item(j);
                String popis = text(ntry, "AddtlNtryInf");
                // The item description is the additional entry info, or else the unstructured
                // remittance text.
                PolozkaVypisu polozka = new PolozkaVypisu(popis != null ? popis : text(ntry, "Ustrd"));
                vypis.getPolozky().add(polozka);
                try {
                    polozka.setVysledek(zpracujPohyb(bl, bsp, ntry));
                } catch (Exception e) {
                    LOG.warn("Pohyb vypisu {} nelze zpracovat: {}", vypis.getCisloVypisu(), e.getMessage());
                    // Any failure of a single entry, including unparseable data, marks only that
                    // item 30, and the loop goes on with the next entry.
                    polozka.setVysledek(30);
                }
                if (polozka.getVysledek() == 30) {
                    // One failed item marks the whole statement -1, and later successful items do
                    // not reset it.
                    vypis.setVysledek(-1);
                }
            }
        }
        return vypisy;
    }

    /**
     * Vytvori z pohybu bankovni doklad; pohyb se stejnym dnem, castkou, smerem a variabilnim
     * symbolem, ktery uz na uctu je, se preskoci.
     */
    private static int zpracujPohyb(DoklIntBLImpl bl, Bsp bsp, Element ntry) throws Exception {
        // Uses the first Amt text. If Amt is missing, parseDouble gets null and throws, which the
        // caller records as 30.
        double castka = Double.parseDouble(text(ntry, "Amt"));
        // Anything but DBIT, including a missing indicator, counts as income.
        String typPohybuK = "DBIT".equals(text(ntry, "CdtDbtInd")) ? "typPohybu.vydej" : "typPohybu.prijem";
        // Booking date comes from Dt, or else from DtTm. Its first 10 characters are parsed as a
        // date at midnight in the system zone.
        String datum = text(first(ntry, "BookgDt"), "Dt");
        if (datum == null) {
            datum = text(first(ntry, "BookgDt"), "DtTm");
        }
        Calendar den = GregorianCalendar.from(LocalDate.parse(datum.substring(0, 10)).atStartOfDay(ZoneId.systemDefault()));
        String ref = text(ntry, "Ref");
        // Keeps only the digits of Ref, or else of EndToEndId. Example: VS-00123/A becomes 00123,
        // and text without digits gives null.
        String varSym = ref != null ? ref : text(ntry, "EndToEndId");
        varSym = varSym == null || varSym.replaceAll("\\D", "").isEmpty() ? null : varSym.replaceAll("\\D", "");
        // Reads the stored documents of this account, day and direction. A match also needs the
        // amount within 0.005 and an equal symbol, where two nulls count as equal.
        for (DokladAbstract d : bl.readTO(WSFilters.and(
                WSFilters.eq("bsp", bsp), WSFilters.eq("datVyst", den),
                WSFilters.eq("typPohybuK", typPohybuK)))) {
            DoklInt existujici = (DoklInt) d;
            if (Math.abs(existujici.getSumCelkem() - castka) < 0.005
                    && Objects.equals(existujici.getVarSym(), varSym)) {
                return 10;
            }
        }
        DoklInt doklad = new DoklInt();
        WSValueObjectBLImpl<DoklInt>.VoAccessor a = bl.new VoAccessor();
        // Without a preferred series for the account and direction, the document is saved with no
        // series and no code.
        Rada rada = bl.getPreferredRadu(bsp, null, typPohybuK, null);
        a.setValue(doklad, "modul", bsp.getModul());
        a.setValue(doklad, "bsp", bsp);
        a.setValue(doklad, "mena", bsp.getMena());
        a.setValue(doklad, "datVyst", den);
        a.setValue(doklad, "typPohybuK", typPohybuK);
        a.setValue(doklad, "sumCelkem", castka);
        a.setValue(doklad, "varSym", varSym);
        if (rada != null) {
            doklad.setRada(rada);
            a.setValue(doklad, "kod", bl.pridelKod(rada));
        }
        bl.update(doklad);
        return 0;
    }

    private static Element first(Element e, String name) {
        // A null element or no match gives null, so lookups can be chained through missing
        // parents.
        NodeList list = e == null ? null : e.getElementsByTagNameNS("*", name);
        return list == null || list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element e, String name) {
        Element child = first(e, name);
        // Blank text counts as missing; otherwise the text is trimmed.
        return child == null || child.getTextContent().isBlank() ? null : child.getTextContent().trim();
    }

    /**
     * @return popis vysledku zpracovani vypisu
     */
    public static String getPopisVysledkuVypisu(int vysledek, Exception vyjimka, WSValueObjectBLImpl<?> bl) {
        // Codes not listed, including 99, use the error text with the exception message, or with
        // the bare code when there is no exception.
        switch (vysledek) {
            case 0:
                return bl.getLabelTitle("vypisZpracovan", "Výpis byl zpracován.");
            case 20:
                return bl.getLabelTitle("vypisBezPohybu", "Výpis neobsahuje žádné pohyby.");
            case 30:
                return bl.getLabelTitle("vypisJinyUcet", "Výpis patří k jinému bankovnímu účtu.");
            case -1:
                return bl.getLabelTitle("vypisChybyPolozek", "Některé položky výpisu se nepodařilo zpracovat.");
            default:
                return bl.getLabelTitle("vypisChyba", "Výpis nelze načíst: %p",
                        new Object[] { vyjimka != null ? vyjimka.getMessage() : String.valueOf(vysledek) });
        }
    }

    /**
     * @return popis vysledku zpracovani polozky vypisu
     */
    public static String getPopisVysledkuPolozky(PolozkaVypisu polozka, WSValueObjectBLImpl<?> bl) {
        // Every result other than 0 and 10, including 30, shows the generic failure text.
        switch (polozka.getVysledek()) {
            case 0:
                return bl.getLabelTitle("polozkaDokladVytvoren", "doklad vytvořen");
            case 10:
                return bl.getLabelTitle("polozkaDokladExistuje", "doklad již existuje");
            default:
                return bl.getLabelTitle("polozkaChyba", "doklad nelze vytvořit");
        }
    }
}
