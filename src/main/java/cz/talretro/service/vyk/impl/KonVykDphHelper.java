package cz.talretro.service.vyk.impl;

import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.ucto.PriznaniKonVykDph;
import cz.talretro.vo.vyk.KonVykDph;
import cz.talretro.vo.vyk.KonVykDphInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Zpracovani a XML kontrolniho hlaseni (CZ) a kontrolniho vykazu (SK) DPH.
 */
public class KonVykDphHelper extends VykazXmlHelper {

    /** Druhy CZ hlaseni: radne, opravne, nasledne, nasledne opravne. */
    public static final String[] DRUHY = {"B", "O", "N", "E"};
    /** Druhy SK vykazu: riadny, opravny, dodatocny. */
    public static final String[] DRUHY_SK = {"R", "O", "D"};
    /** Odpovedi na vyzvu: neni co hlasit, potvrzeni udaju. */
    public static final String[] VYZVY = {"B", "P"};
    public static final List<String> STATY_SUPPORTED = Arrays.asList("CZ", "SK");

    /** Oddily, ktere se hlasi jednim souctem misto jednotlivych dokladu. */
    private static final List<String> SOUHRNNE_CZ = Arrays.asList("A5", "B3");
    private static final List<String> SOUHRNNE_SK = Arrays.asList("B3", "D1", "D2");
    /** Oddily CZ hlaseni s jednotlivymi doklady, ve kterych je DIC partnera povinne. */
    private static final List<String> S_DIC_CZ = Arrays.asList("A4", "B2");

    private final KonVykDphBLImpl bl;

    public KonVykDphHelper(KonVykDphBLImpl bl) {
        this.bl = bl;
    }

    /**
     * Radky souhrnnych oddilu secte do jednoho radku za oddil; radky bez oddilu vynecha, neni-li
     * {@code showNulove}.
     */
    public List<KonVykDph> zpracujPolozky(List<KonVykDph> data, Stat stat, boolean showNulove) {
        // Without a state, the CZ summary sections apply.
        List<String> souhrnne = stat != null && "SK".equals(stat.getKod()) ? SOUHRNNE_SK : SOUHRNNE_CZ;
        List<KonVykDph> result = new ArrayList<>();
        // Ordered map: summary rows follow all other rows in the order their sections first
        // appear.
        Map<String, double[]> soucty = new LinkedHashMap<>();
        for (KonVykDph radek : data) {
            if (radek.getOddil() == null) {
                if (showNulove) {
                    result.add(radek);
                }
            } else if (souhrnne.contains(radek.getOddil()) && radek.getCisDokl() != null) {
                // s[0] is the base and s[1] the tax; A5 rows 100/21 and 200/42 become one A5 row
                // 300/63.
                double[] s = soucty.computeIfAbsent(radek.getOddil(), k -> new double[2]);
                s[0] += radek.getZaklad();
                s[1] += radek.getDan();
            } else {
                result.add(radek);
            }
        }
        soucty.forEach((oddil, s) -> result.add(new KonVykDph(oddil, s[0], s[1])));
        return result;
    }

    /**
     * Kontrola CZ hlaseni: doklady oddilu A4 a B2 musi mit DIC partnera.
     */
    public void validaceCz(Stat stat) throws WSBusinessException {
        List<String> bezDic = new ArrayList<>();
        for (KonVykDph radek : bl.getInfo().getData()) {
            // A blank or whitespace DIC counts as missing; a row without a document number shows
            // as "null" in the message.
            if (S_DIC_CZ.contains(radek.getOddil()) && (radek.getDic() == null || radek.getDic().trim().isEmpty())) {
                bezDic.add(radek.getCisDokl());
            }
        }
        if (!bezDic.isEmpty()) {
            throw new WSBusinessException(bl.getMessage("konVykDphChybiDic",
                    "Doklady oddílů A4 a B2 musí mít DIČ partnera: %p", new Object[] {String.join(", ", bezDic)}));
        }
    }

    /**
     * @param ulozit hlaseni se zaznamena do podanych hlaseni (formular 30063)
     */
    @SuppressWarnings("unchecked")
    public Document createKonVykDphXml(KonVykDphInfo info, Stat stat, boolean ulozit) throws WSBusinessException {
        // Only SK gets the vykaz root; any other state gets the CZ root. stat must not be null.
        Document doc = newDocument("SK".equals(stat.getKod()) ? "kontrolniVykaz" : "kontrolniHlaseni");
        Element root = doc.getDocumentElement();
        add(root, "hlavicka", "stat", stat.getKod(), "rok", info.getRok(), "mesic", info.getMesic(),
                "ctvrtleti", info.getCtvrt(), "druh", info.getDruh(), "vyzvaOdpoved", info.getVyzvaOdp(),
                "cisloJednaciVyzvy", info.getCisJednaci(),
                "datumZjisteni", info.getDuvody() == null ? null : WSFormatUtil.formatToShortSqlDate(info.getDuvody()),
                "dodatecneOproti", info.getDodatecneOproti() == null ? null : info.getDodatecneOproti().getId(),
                "vyhotoveno", info.getVyhotoveno() == null ? null : WSFormatUtil.formatToShortSqlDate(info.getVyhotoveno()));
        for (KonVykDph radek : info.getData()) {
            add(root, "radek", "oddil", radek.getOddil(), "dic", radek.getDic(), "cisloDokladu", radek.getCisDokl(),
                    "duzp", radek.getDatDuzp() == null ? null : WSFormatUtil.formatToShortSqlDate(radek.getDatDuzp()),
                    "zaklad", castka(radek.getZaklad()), "dan", castka(radek.getDan()));
        }
        // The filed record is written only after all rows are in the document.
        if (ulozit) {
            ((WSValueObjectBL<PriznaniKonVykDph>) bl.getVoBL(30063))
                    .update(new PriznaniKonVykDph(info.getRok(), info.getMesic(), info.getCtvrt()));
        }
        return doc;
    }

    /**
     * @return pripona souboru podle obdobi, napr. {@code 2024-3} nebo {@code 2024-Q1}
     */
    public String getExportFileSuffix(KonVykDphBLImpl hlaseniBL) {
        // Without a month the quarter is used: year 2024 and quarter 1 give 2024-Q1.
        return hlaseniBL.getRok() + "-" + (hlaseniBL.getMesic() != null ? hlaseniBL.getMesic() : "Q" + hlaseniBL.getCtvrtleti());
    }
}
