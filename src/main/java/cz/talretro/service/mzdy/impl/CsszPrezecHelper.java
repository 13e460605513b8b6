/*
 * Builds the per-person records of the CSSZ PREZEC report. Each map entry (a person and their
 * employment relationships) becomes one record with the action name, the person id, the person's
 * code and the relationship ids. The static helpers kodOsoby and ids are also used by
 * CsszRegzecHelper.
 */
package cz.talretro.service.mzdy.impl;

import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.mzdy.Osoba;
import cz.talretro.vo.mzdy.PracPom;
import cz.talretro.vo.reports.CsszPrezec;
import cz.talretro.vo.reports.RegzecActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data hlaseni zamestnavatele CSSZ PREZEC (akce P1, P2): jedna veta za osobu s jejimi pracovnimi
 * pomery.
 */
public class CsszPrezecHelper {

    private final WSValueObjectBL<?> bl;

    public CsszPrezecHelper(WSValueObjectBL<?> bl) {
        this.bl = bl;
    }

    public List<CsszPrezec> loadCsszPrezec(Map<Osoba, List<PracPom>> osoby, int mesic, int rok, RegzecActionType akce,
            boolean skipValidations) throws WSBusinessException {
        List<CsszPrezec> result = new ArrayList<>();
        for (Map.Entry<Osoba, List<PracPom>> e : osoby.entrySet()) {
            String kod = kodOsoby(e.getValue());
            // When validations are skipped, a person without a code still gets a record, with a
            // null code.
            if (!skipValidations && kod == null) {
                throw new WSBusinessException(bl.getMessage("regzecOsobaBezKodu", "Osoba %p nemá osobní číslo.",
                        new Object[] {e.getKey().getId()}));
            }
            result.add(new CsszPrezec(akce.name(), e.getKey().getId(), kod, ids(e.getValue())));
        }
        return result;
    }

    /** @return osobni cislo osoby pracovnich pomeru; null, kdyz ho nemaji */
    static String kodOsoby(List<PracPom> pracPomy) {
        // Returns the first non-null code found on the relationships' persons, so an empty list
        // yields null.
        for (PracPom pp : pracPomy) {
            if (pp.getOsoba() != null && pp.getOsoba().getKod() != null) {
                return pp.getOsoba().getKod();
            }
        }
        return null;
    }

    static List<Integer> ids(List<PracPom> pracPomy) {
        List<Integer> ids = new ArrayList<>();
        // Ids keep the order of the input list; an empty list gives an empty result.
        for (PracPom pp : pracPomy) {
            ids.add(pp.getId());
        }
        return ids;
    }
}
