/*
 * Checks whether obligations have been generated for every leasing overlapping a period. The
 * inherited readTO loads leasings that start by the period end and end no earlier than its start
 * (or have no end), and each must have obligations up to the earlier of its own end and the period
 * end.
 */
package cz.talretro.service.maj.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.maj.LeasingAktualizaceAPI;
import cz.talretro.vo.maj.Leasing;

import java.util.Calendar;

/**
 * Business logika leasingu a jejich aktualizace (generovani zavazku).
 */
public class LeasingBLImpl extends UctoBLImpl<Leasing> implements LeasingAktualizaceAPI {

    public LeasingBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    public boolean jsouVygenerovaneZavazky(Calendar od, Calendar doData) throws WSDaoException {
        for (Leasing l : readTO(WSFilters.and(WSFilters.le("platiOd", doData),
                WSFilters.or(WSFilters.isNull("platiDo"), WSFilters.ge("platiDo", od))))) {
            // Example: platiDo on the 15th and doData on the 31st of the same month give konec the
            // 15th; a null platiDo gives doData.
            Calendar konec = l.getPlatiDo() != null && l.getPlatiDo().before(doData) ? l.getPlatiDo() : doData;
            // A null zavazkyDo counts as nothing generated.
            if (l.getZavazkyDo() == null || l.getZavazkyDo().before(konec)) {
                return false;
            }
        }
        return true;
    }
}
