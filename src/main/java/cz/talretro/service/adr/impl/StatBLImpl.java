package cz.talretro.service.adr.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.adr.Stat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika ciselniku statu (formular 20004); stat se hleda podle kodu ISO. Stat oblasti DPH
 * EU ma kod pro hlaseni DPH a obdobi clenstvi ({@code clenEuOd}, {@code clenEuDo}).
 */
public class StatBLImpl extends UctoBLImpl<Stat> {

    private static final Logger LOG = LoggerFactory.getLogger(StatBLImpl.class);

    public StatBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return {@link #filterOmezeneStatyDph(Calendar, boolean)} ke dnesku
     */
    public WSFilter filterOmezeneStatyDph(boolean isPrijem) throws WSDaoException {
        return filterOmezeneStatyDph(Calendar.getInstance(), isPrijem);
    }

    /**
     * Staty, se kterymi muze byt plneni uvnitr EU (porizeni pri prijmu, dodani pri vydeji): cleny
     * oblasti DPH EU ke dni, krome statu legislativy firmy. Smer pohybu mnozinu statu nemeni.
     *
     * @return filtr na id statu
     */
    public WSFilter filterOmezeneStatyDph(Calendar datum, boolean isPrijem) throws WSDaoException {
        String domaci = getUctoProject().getStatLegislativaKod();
        List<Integer> ids = new ArrayList<>();
        // A state counts as a member when clenEuOd is on or before the date and clenEuDo is empty
        // or on or after it, so both ends are inclusive. A state without kodDph is never included.
        for (Stat stat : readTO(WSFilters.and(WSFilters.isNotNull("kodDph"), WSFilters.le("clenEuOd", datum),
                WSFilters.or(WSFilters.isNull("clenEuDo"), WSFilters.ge("clenEuDo", datum))))) {
            // The company's own state is left out by its code. When no legislation code is set, no
            // state is excluded.
            if (!stat.getKod().equals(domaci)) {
                ids.add(stat.getId());
            }
        }
        // isPrijem is only logged here and does not change the filter.
        LOG.debug("Staty DPH ke dni {} ({}): {}", datum.getTime(), isPrijem ? "prijem" : "vydej", ids);
        return WSFilters.in("id", ids);
    }
}
