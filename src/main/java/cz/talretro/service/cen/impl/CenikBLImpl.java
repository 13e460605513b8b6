package cz.talretro.service.cen.impl;

import cz.talretro.service.PrilohableBL;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.cen.Cenik;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Business logika ceniku (formular 6003). Zakladni prodejni cena se pocita z nakupni ceny
 * a prirazky v procentech.
 */
public class CenikBLImpl extends UctoBLImpl<Cenik> implements PrilohableBL {

    private static final BigDecimal STO = BigDecimal.valueOf(100);

    public CenikBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Spocte zakladni prodejni cenu: nakupni cena zvysena o prirazku, zaokrouhlena na halere.
     * Bez nakupni ceny nebo prirazky zustane cena beze zmeny.
     */
    public void spoctiCeny(Cenik cenik) {
        if (cenik.getNakupCena() == null || cenik.getProcZakl() == null) {
            return;
        }
        // Dividing by 100 always terminates, so no rounding context is needed. Example: a purchase
        // price of 80.00 with a markup of 25 gives a factor of 1.25 and a price of 100.00.
        BigDecimal koeficient = BigDecimal.ONE.add(cenik.getProcZakl().divide(STO));
        cenik.setCenaZakl(cenik.getNakupCena().multiply(koeficient).setScale(2, RoundingMode.HALF_UP));
    }
}
