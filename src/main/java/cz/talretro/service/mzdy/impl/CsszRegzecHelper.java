/*
 * Builds CSSZ REGZEC records, one per person with their employment relationships, and checks
 * employer prerequisites. validateZamestnavatel reads the settings valid on the first day of the
 * month and a stored database setting. loadCsszRegzec picks each record's date and reuses the code
 * and id helpers of CsszPrezecHelper.
 */
package cz.talretro.service.mzdy.impl;

import cz.talretro.reports.JmhzDataHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.mzdy.Osoba;
import cz.talretro.vo.mzdy.PracPom;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.reports.CsszRegzec;
import cz.talretro.vo.reports.RegzecActionType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Data hlaseni zamestnavatele CSSZ o nastupu a skonceni zamestnani (REGZEC): jedna veta za osobu s
 * jejimi pracovnimi pomery.
 */
public class CsszRegzecHelper {

    private final WSValueObjectBL<?> bl;

    public CsszRegzecHelper(WSValueObjectBL<?> bl) {
        this.bl = bl;
    }

    /**
     * Zamestnavatel musi mit ICO a variabilni symbol u OSSZ.
     */
    public static void validateZamestnavatel(int rok, int mesic, WSValueObjectBL<?> bl) throws WSBusinessException {
        // The cast requires bl to be a UctoBLImpl; any other implementation fails with a
        // ClassCastException.
        UctoBLImpl<?> ucto = (UctoBLImpl<?>) bl;
        // mesic is 1-based while GregorianCalendar months are 0-based, hence mesic - 1; for
        // example mesic 3 gives calendar month 2 (March), day 1.
        Nastaveni nastaveni = ucto.getUctoProject().getNastaveni(new GregorianCalendar(rok, mesic - 1, 1));
        // Missing settings and a blank or whitespace-only ICO are rejected alike.
        if (nastaveni == null || nastaveni.getIc() == null || nastaveni.getIc().trim().isEmpty()) {
            throw new WSBusinessException(bl.getMessage("regzecChybiIco", "Zaměstnavatel nemá vyplněné IČO."));
        }
        String vs = ucto.getUctoProject().getDbSettingHelper().getValueString(JmhzDataHelper.OSSZ_VS);
        // A blank or whitespace-only variable symbol is rejected just like a missing one.
        if (vs == null || vs.trim().isEmpty()) {
            throw new WSBusinessException(bl.getMessage("mzdyJmhzChybiVsOssz",
                    "Není nastaven variabilní symbol zaměstnavatele u OSSZ."));
        }
    }

    /**
     * @param a4Datum den opravovaneho hlaseni (akce A4); jinak se hlasi ke dni skonceni (A2), jinak
     *        nastupu prvniho pracovniho pomeru osoby, bez nej k prvnimu dni mesice
     */
    public List<CsszRegzec> loadCsszRegzec(Map<Osoba, List<PracPom>> osoby, int mesic, int rok, RegzecActionType akce,
            boolean doregistrace, Calendar a4Datum, boolean skipValidations) throws WSBusinessException {
        List<CsszRegzec> result = new ArrayList<>();
        for (Map.Entry<Osoba, List<PracPom>> e : osoby.entrySet()) {
            // Only the first relationship in each list supplies the date, so each list must be
            // non-empty or get(0) throws.
            PracPom pp = e.getValue().get(0);
            // Priority: a4Datum if given, else the termination date for A2 or the start date for
            // other actions.
            Calendar datum = a4Datum != null ? a4Datum : akce == RegzecActionType.A2 ? pp.getDatUkonceni() : pp.getDatNastup();
            // If the chosen date is null, the first day of the reporting month is used.
            datum = datum != null ? datum : new GregorianCalendar(rok, mesic - 1, 1);
            String kod = CsszPrezecHelper.kodOsoby(e.getValue());
            // A missing code is handled by the same rule as in the PREZEC report.
            if (!skipValidations && kod == null) {
                throw new WSBusinessException(bl.getMessage("regzecOsobaBezKodu", "Osoba %p nemá osobní číslo.",
                        new Object[] {e.getKey().getId()}));
            }
            result.add(new CsszRegzec(akce.name(), e.getKey().getId(), kod, CsszPrezecHelper.ids(e.getValue()), datum));
        }
        return result;
    }
}
