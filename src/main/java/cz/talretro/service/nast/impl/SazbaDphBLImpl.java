package cz.talretro.service.nast.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.nast.SazbaDph;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business logika sazeb DPH (formular 1003). Sazba plati do {@code platiDoData} vcetne
 * ({@code null} = dosud); pro kazdy typ sazby ({@code typSzbDph.dphZakl}, ...) plati v den ta,
 * ktera konci nejdrive a ten den jeste plati.
 */
public class SazbaDphBLImpl extends UctoBLImpl<SazbaDph> {

    public SazbaDphBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return sazby platne v den podle typu sazby
     */
    public Map<String, SazbaDph> findSazbyDph(Calendar datum) throws WSDaoException {
        // LinkedHashMap keeps the types in the order they first appear in the read result.
        Map<String, SazbaDph> sazby = new LinkedHashMap<>();
        // Candidates are rates still valid on the day: open-ended, or ending on or after it.
        for (SazbaDph s : readTO(platneKDatu(datum))) {
            SazbaDph jina = sazby.get(s.getTypSzbDphK());
            // A dated rate replaces an open-ended one, and among dated rates the earliest end
            // wins. Between two open-ended rates, the one read later wins.
            if (jina == null || jina.getPlatiDoData() == null
                    || s.getPlatiDoData() != null && s.getPlatiDoData().before(jina.getPlatiDoData())) {
                sazby.put(s.getTypSzbDphK(), s);
            }
        }
        return sazby;
    }

    /**
     * @param typSzbDphK jen sazby typu; {@code null} = vsech typu
     * @param szbDph jen sazby teto vyse v procentech; {@code null} = jakekoli
     * @param vcetneNeplatnych i sazby, ktere pred dnem skoncily
     * @return sazby v nastavenem razeni
     */
    public List<SazbaDph> findAllSazbyDph(Calendar datum, String typSzbDphK, Double szbDph, boolean vcetneNeplatnych)
            throws WSDaoException {
        // vcetneNeplatnych drops the date condition, so datum is not used at all. Each null
        // criterion adds no restriction.
        return readTO(WSFilters.andSkipNulls(vcetneNeplatnych ? null : platneKDatu(datum),
                typSzbDphK != null ? WSFilters.eq("typSzbDphK", typSzbDphK) : null,
                szbDph != null ? WSFilters.eq("szbDph", szbDph) : null));
    }

    private static WSFilter platneKDatu(Calendar datum) {
        // The end day is inclusive: a rate ending on the day still applies on it.
        return WSFilters.or(WSFilters.isNull("platiDoData"), WSFilters.ge("platiDoData", datum));
    }
}
