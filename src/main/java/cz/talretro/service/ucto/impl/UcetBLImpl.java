package cz.talretro.service.ucto.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.ucto.Ucet;

import java.util.ArrayList;
import java.util.List;

/**
 * Business logika uctoveho rozvrhu. Trida uctu je prvni cislice jeho kodu (5 naklady, 6 vynosy).
 */
public class UcetBLImpl extends UctoBLImpl<Ucet> {

    private static final String ZAVERKOVY = "druhUctu.zaverkovy";

    public UcetBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return saldokontni ucty podle kodu
     */
    public List<Ucet> readSaldoUcty() throws WSDaoException {
        // Sorting by code happens in memory after the read, not in the query.
        return serazene(readTO(WSFilters.eq("saldo", true)));
    }

    /**
     * Saldokontni ucty, jejichz kod odpovida filtru: kody oddelene carkou, strednikem nebo mezerou;
     * kod zakonceny hvezdickou je zacatek kodu.
     *
     * @return ucty filtru; {@code null} pro prazdny filtr
     */
    public List<Ucet> readDleZadanychKodu(String filtr) throws WSDaoException {
        // Returns null rather than an empty list, so callers can tell "no filter" apart from
        // "filter matched nothing".
        if (filtr == null || filtr.trim().isEmpty()) {
            return null;
        }
        List<Ucet> result = new ArrayList<>();
        for (Ucet ucet : readSaldoUcty()) {
            // Example: "311*, 315;321" splits into the prefix 311 and the exact codes 315 and 321.
            for (String kod : filtr.trim().split("[,;\\s]+")) {
                boolean odpovida = kod.endsWith("*") ? ucet.getKod().startsWith(kod.substring(0, kod.length() - 1))
                        : ucet.getKod().equals(kod);
                if (odpovida) {
                    result.add(ucet);
                    // The break stops an account that matches several codes from being added
                    // twice; the result keeps the sorted account order.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @param vcetneZaverkovych i zaverkove ucty (ucet zisku a ztraty, do ktereho se naklady a vynosy
     *            uzaviraji)
     * @return nakladove a vynosove ucty podle kodu
     */
    public List<Ucet> readNaklVynosUcty(boolean vcetneZaverkovych) throws WSDaoException {
        List<Ucet> result = new ArrayList<>();
        for (Ucet ucet : readAll()) {
            String kod = ucet.getKod();
            // && binds tighter than ||. An account qualifies by a code starting with 5 or 6, or,
            // when vcetneZaverkovych is set, by the closing kind whatever its code.
            if (kod != null && (kod.startsWith("5") || kod.startsWith("6"))
                    || vcetneZaverkovych && ZAVERKOVY.equals(ucet.getDruhUctuK())) {
                result.add(ucet);
            }
        }
        return serazene(result);
    }

    private static List<Ucet> serazene(List<Ucet> ucty) {
        // String.valueOf turns a null code into "null", so such accounts sort after numeric codes
        // instead of throwing.
        ucty.sort((a, b) -> String.valueOf(a.getKod()).compareTo(String.valueOf(b.getKod())));
        return ucty;
    }
}
