/*
 * Supplies the conditions for the turnover-item report through the addParametry hook of the shared
 * report base. Rows must be posted, and when the project has a current accounting period, they
 * must also have a posting date within that period's start and end dates.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.vyk.ObratPolozkaView;

import java.util.List;

/**
 * Business logika polozek obratu (formular 24035): zauctovane pohyby na uctech aktualniho ucetniho
 * obdobi projektu.
 */
public class ObratPolozkaViewBLImpl extends VykazBLImpl<ObratPolozkaView> {

    public ObratPolozkaViewBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    protected void addParametry(List<WSFilter> f) {
        f.add(cz.talretro.dao.query.WSFilters.eq("zuctovano", true));
        UcetniObdobi uo = getUctoProject().getUcetniObdobi();
        // Without an accounting period on the project, only the zuctovano condition is added, so
        // the posting date is not restricted.
        if (uo != null) {
            f.add(mezi("datUcto", uo.getPlatiOdData(), uo.getPlatiDoData()));
        }
    }
}
