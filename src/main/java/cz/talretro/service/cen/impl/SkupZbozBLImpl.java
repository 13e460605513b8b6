package cz.talretro.service.cen.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.cen.SkupZboz;

/**
 * Business logika skupin zbozi (formular 6001): skupina urcuje cenotvorbu (prirazku) cenikum,
 * ktere do ni patri.
 */
public class SkupZbozBLImpl extends UctoBLImpl<SkupZboz> {

    public SkupZbozBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Prenese prirazku skupiny na vsechny ceniky skupiny a prepocte jim ceny. Skupina bez
     * prirazky ceniky nemeni.
     */
    public void updateCenotvorbuNaCeniku(SkupZboz skupZboz) throws WSBusinessException {
        if (skupZboz.getProcZakl() == null) {
            return;
        }
        // The BL is fetched outside the task; all price lists of the group are then changed in one
        // business task.
        CenikBLImpl cenikBL = (CenikBLImpl) getVoBL(6003);
        doBusinessTask(() -> {
            for (Cenik cenik : cenikBL.readTO(WSFilters.eq("skupZboz", skupZboz))) {
                // The markup must be set before spoctiCeny, because it reads the markup from the
                // price list. A list without a purchase price gets the markup but keeps its price.
                cenik.setProcZakl(skupZboz.getProcZakl());
                cenikBL.spoctiCeny(cenik);
                cenikBL.update(cenik);
            }
            return null;
        });
    }
}
