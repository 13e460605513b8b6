package cz.talretro.service.ucto.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;

/**
 * Business logika formulare sluzby: formular nema value objekty, jen spousti akci (prepocty,
 * realizace pozadavku); jeho evidence je akcni evidence.
 */
public class SluzbaBLImpl extends UctoBLImpl<WSValueObject> {

    /**
     * Adds no logic of its own; everything this form does is inherited from UctoBLImpl.
     */
    public SluzbaBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }
}
