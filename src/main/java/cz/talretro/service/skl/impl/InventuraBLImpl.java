/*
 * Writes onto each item of an inventory the quantity its stock card held as of the inventory start
 * date. Balances for all warehouses are computed once, before the business task, by
 * SkladKartaBLImpl.spoctiStavy. Inside a single doBusinessTask, the inventory's items are then
 * read through the item BL and each one is updated by a native SQL statement.
 */
package cz.talretro.service.skl.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.skl.Inventura;
import cz.talretro.vo.skl.PolInventuraView;
import cz.talretro.vo.skl.SkladKarta;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Business logika inventur (formular 7025): inventura porovnava napocitane mnozstvi polozek se
 * stavem jejich skladovych karet k datu zahajeni.
 */
public class InventuraBLImpl extends UctoBLImpl<Inventura> {

    public InventuraBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Zapise polozkam inventury evidovany stav jejich karet k datu zahajeni inventury.
     */
    public void aktualizujStavyNaPolozkach(Inventura inventura) throws WSBusinessException {
        // A null warehouse gives balances for every warehouse, keyed "cenikId:skladId", so price
        // list 12 on warehouse 3 becomes "12:3".
        Map<String, BigDecimal> stavy = ((SkladKartaBLImpl) getVoBL(7002)).spoctiStavy(inventura.getDatZahaj(), null);
        PolInventuraBLImpl polBL = (PolInventuraBLImpl) getVoBL(7027);
        doBusinessTask(() -> {
            for (PolInventuraView pol : polBL.readTO(WSFilters.eq("inventura", inventura))) {
                SkladKarta karta = pol.getSkladKarta();
                // A card with no movement up to the start date has no key, so zero is written for
                // it instead of null.
                BigDecimal stav = stavy.get(karta.getCenik().getId() + ":" + karta.getSklad().getId());
                session().createNativeQuery("update spolinventury set mnozmjevid = :stav where idpolinventury = :id")
                        .setParameter("stav", stav != null ? stav : BigDecimal.ZERO).setParameter("id", pol.getId())
                        .executeUpdate();
            }
            return null;
        });
    }
}
