package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.Doplnek;

/**
 * Business logika doplnku firmy (formular 30039): doplnek integrace s vlastnim API uzivatelem
 * a adresami, ktere firma vola pri zmene jeho stavu ({@code statusDoplnku.*}).
 */
public class DoplnekBLImpl extends UctoBLImpl<Doplnek> {

    public DoplnekBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Smaze doplnek z firmy (jeho API uzivatele maze volajici).
     */
    public void delete(Doplnek doplnek) throws WSBusinessException {
        delete(doplnek.getId());
    }
}
