package cz.talretro.service.vyk.impl;

import java.util.Arrays;
import java.util.Calendar;

import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.vyk.PoSplatnosti;

/**
 * Faktury prijate a zavazky, ktere zustaly neuhrazene sest mesicu po splatnosti a tato lhuta
 * uplynula ve vybranem obdobi: z nich se vraci odpoctena DPH.
 */
public class NeuhrazenePoSplatnostiBLImpl extends NeuhrazenePoSplatnostiAbstractBLImpl<PoSplatnosti> {

    public NeuhrazenePoSplatnostiBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    protected WSFilter createDokladyFilter(Calendar od, Calendar dokdy) {
        // Both period ends are shifted back six months, so the six-month lapse ends inside the
        // period. For March, due dates from 1 September to 30 September qualify. Only
        // non-cancelled FAP and ZAV documents with a nonzero juhSum are selected.
        return WSFilters.and(WSFilters.in("modul", Arrays.asList("FAP", "ZAV")), WSFilters.eq("storno", false),
                new WSFilters.NotFilter(WSFilters.eq("juhSum", 0d)), WSFilters.ge("datSplat", predSplatnosti(od)),
                WSFilters.le("datSplat", predSplatnosti(dokdy)));
    }
}
