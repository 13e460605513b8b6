/*
 * Business logic for cost centres (Stredisko) that declares only a constructor and uses inherited
 * UctoBLImpl behaviour.
 */
package cz.talretro.service.ucto.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.ucto.Stredisko;

/**
 * Business logika stredisek.
 */
public class StrediskoBLImpl extends UctoBLImpl<Stredisko> {

    public StrediskoBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}
