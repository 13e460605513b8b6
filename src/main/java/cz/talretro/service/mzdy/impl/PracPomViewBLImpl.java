package cz.talretro.service.mzdy.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.vo.mzdy.PracPomView;
import cz.talretro.vo.reports.RegzecActionType;

import java.util.Calendar;

/**
 * Business logika prehledu pracovnich pomeru (formular 58128), hlavni evidence pracovni pomery
 * (58113). Obdobi a rezim hlaseni CSSZ omezuji radky na pomery, ktere v obdobi trvaji, zacaly, nebo
 * skoncily.
 */
public class PracPomViewBLImpl extends WSViewBLImpl<PracPomView> {

    /**
     * Fixed key for the period filter, so every setObdobi call targets the same filter entry.
     */
    private static final String OBDOBI = "#obdobi";

    /** Ktere pracovni pomery obdobi hlaseni CSSZ zahrnuje. */
    public enum RegzecMode {
        /** pomery, ktere v obdobi zacaly (prihlaska) */
        NASTUP,
        /** pomery, ktere v obdobi skoncily (odhlaska) */
        UKONCENI,
        /** pomery, ktere v obdobi trvaji */
        TRVAJICI
    }

    /**
     * Until a mode is set, the period selects relations that last in it.
     */
    private RegzecMode regzecMode = RegzecMode.TRVAJICI;

    public PracPomViewBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        // Rows come from the main register 58113 under the property pracPom.
        super(baseService, formInfo, 58113, "pracPom");
    }

    /**
     * @return nastup u prihlasky (A1), skonceni u odhlasky (A2), jinak trvajici pomery; doregistrace
     *         hlasi vsechny trvajici
     */
    public static RegzecMode resolveRegzecMode(RegzecActionType akce, boolean doregistrace) {
        // Re-registration ignores the action and always reports every lasting relation.
        if (doregistrace) {
            return RegzecMode.TRVAJICI;
        }
        return akce == RegzecActionType.A1 ? RegzecMode.NASTUP : akce == RegzecActionType.A2 ? RegzecMode.UKONCENI
                : RegzecMode.TRVAJICI;
    }

    /**
     * Only affects later setObdobi calls. An already set period filter is not rebuilt.
     */
    public void setRegzecMode(RegzecMode regzecMode) {
        this.regzecMode = regzecMode;
    }

    /**
     * Omezi radky na obdobi od-do podle rezimu hlaseni.
     */
    public void setObdobi(Calendar od, Calendar doDne) {
        WSFilter filtr;
        if (regzecMode == RegzecMode.NASTUP) {
            // Both bounds are inclusive, so a relation starting on the last day of the period is
            // included.
            filtr = WSFilters.and(WSFilters.ge("datNastup", od), WSFilters.le("datNastup", doDne));
        } else if (regzecMode == RegzecMode.UKONCENI) {
            filtr = WSFilters.and(WSFilters.ge("datUkonceni", od), WSFilters.le("datUkonceni", doDne));
        } else {
            // Overlap test: started by the end and not ended before the start; an open end counts
            // as lasting. For period 1.3.–31.3., a relation ending 15.3. is included and one
            // ending 28.2. is not.
            filtr = WSFilters.and(WSFilters.le("datNastup", doDne),
                    WSFilters.or(WSFilters.isNull("datUkonceni"), WSFilters.ge("datUkonceni", od)));
        }
        putPropertyFilter(OBDOBI, filtr);
    }
}
