/*
 * Limits journal rows by posting state: the parent's rebuildParameters collects filters from
 * addParametry, so a state set through setStavZauctovani takes effect only at the next rebuild.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.api.StavZauctovani;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.vyk.UcetniDenik;

import java.util.List;

/**
 * Business logika ucetniho deniku (formular 24001): zapisy omezene stavem zauctovani.
 */
public class UcetniDenikBLImpl extends VykazBLImpl<UcetniDenik> {

    private StavZauctovani stavZauctovani;

    public UcetniDenikBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    public void setStavZauctovani(StavZauctovani stavZauctovani) {
        this.stavZauctovani = stavZauctovani;
    }

    @Override
    protected void addParametry(List<WSFilter> filtry) {
        // A missing state, or one whose value is null, adds no filter, so rows in every posting
        // state stay listed.
        if (stavZauctovani != null && stavZauctovani.getZauctovano() != null) {
            filtry.add(WSFilters.eq("zuctovano", stavZauctovani.getZauctovano()));
        }
    }
}
